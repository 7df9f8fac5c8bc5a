/*
 * Robolectric tests that start the wallpaper service and drive its engine directly, using native
 * graphics so that drawn frames hold real pixels. startEngine follows the host's order of calls:
 * set up the service, create the engine, run its onCreate on its own surface holder, then make it
 * visible. pendingMessages counts the messages queued on the paused main looper, and the tests
 * read that count as whether a next frame is scheduled. Private engine fields are read by
 * reflection to check the particle and collision lists.
 */
package my.form.nightomlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ForestLiveWallpaperTest {
    /**
     * The opaque background colour that the first test expects to find among a drawn frame's
     * pixels.
     */
    static final int BACKGROUND = 0xFF102040;
    // The colours of res/drawable/particle1..6.png, in selectedparticle order.
    static final int[] PARTICLES = {0xFFFF3030, 0xFFFF9900, 0xFFFFFF00, 0xFF30FF30, 0xFF00FFFF, 0xFFFF00FF};

    /** Starts the wallpaper as Android does: service, engine, engine on its surface, visible. */
    static ForestLiveWallpaper.MyWallpaperEngine startEngine() {
        // setupService both creates the service and runs its onCreate.
        ForestLiveWallpaper service = Robolectric.setupService(ForestLiveWallpaper.class);
        ForestLiveWallpaper.MyWallpaperEngine engine = (ForestLiveWallpaper.MyWallpaperEngine) service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        engine.onVisibilityChanged(true);
        return engine;
    }

    /**
     * With the paused looper, the queue keeps every posted message until idle() runs it, so a
     * count of 1 means exactly one frame is waiting.
     */
    static int pendingMessages() {
        return ((ShadowPausedMessageQueue) shadowOf(Looper.getMainLooper().getQueue())).internalGetSize();
    }

    @Test
    public void serviceStartedWithoutActivityDrawsBackgroundAndParticles() {
        // The static bitmap is cleared so that the engine must draw using only what the service
        // path sets up, as if MainActivity had never run.
        MainActivity.finalbackground = null;
        ForestLiveWallpaper.MyWallpaperEngine engine = startEngine();
        // The surface gives no canvas here: the frame is skipped and the loop goes on.
        shadowOf(Looper.getMainLooper()).idle();
        // Even with the frame skipped, exactly one follow-up frame must be queued, so the loop
        // neither stops nor doubles.
        assertEquals(1, pendingMessages());

        // drawFrame is called on a bitmap canvas here because the surface gives no canvas.
        Bitmap frame = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        engine.drawFrame(new Canvas(frame));

        int[] pixels = new int[frame.getWidth() * frame.getHeight()];
        frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
        Set<Integer> colours = new HashSet<>();
        for (int pixel : pixels) colours.add(pixel);
        assertTrue(colours.contains(BACKGROUND));
        // The hex string names the missing colour on failure, and every one of the six particle
        // images must show up somewhere in the frame.
        for (int particle : PARTICLES) assertTrue(Integer.toHexString(particle), colours.contains(particle));
    }

    @Test
    public void onlyVisibleWallpaperKeepsOneFramePending() {
        ForestLiveWallpaper.MyWallpaperEngine engine = startEngine();
        shadowOf(Looper.getMainLooper()).idle();
        // A scroll must not add a second pending frame on top of the queued one.
        engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, -100, 0);
        assertEquals(1, pendingMessages());

        // Hiding the wallpaper must remove the queued frame, and destroying the surface does the
        // same after it has been shown again.
        engine.onVisibilityChanged(false);
        assertEquals(0, pendingMessages());

        engine.onVisibilityChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        assertEquals(0, pendingMessages());
    }

    @Test
    public void touchSpawnsParticleCentredOnTouchPoint() {
        ForestLiveWallpaper.MyWallpaperEngine engine = startEngine();
        // mWindowFlags is a private field of WallpaperService.Engine; FLAG_NOT_TOUCHABLE must be
        // clear for touches to reach the engine.
        int windowFlags = ReflectionHelpers.getField(engine, "mWindowFlags");
        assertEquals(0, windowFlags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        // The touch lands at the centre of the 320 by 470 frame, and oneBubble is the particle it
        // creates.
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 160, 235, 0));
        int colour = PARTICLES[engine.oneBubble.imageIndex];
        // Probing 3 pixels inside the rim keeps the checks clear of edge blending; a radius of 20
        // would give probes at x 143 and 177.
        int edge = engine.oneBubble.radius - 3;
        Bitmap frame = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        engine.drawFrame(new Canvas(frame));

        assertEquals(colour, frame.getPixel(160, 235));
        assertEquals(colour, frame.getPixel(160 - edge, 235));
        assertEquals(colour, frame.getPixel(160 + edge, 235));
        assertEquals(colour, frame.getPixel(160, 235 - edge));
        assertEquals(colour, frame.getPixel(160, 235 + edge));
    }

    @Test
    public void particleListStopsAt31() {
        ForestLiveWallpaper.MyWallpaperEngine engine = startEngine();
        List<Particle> bubbles = ReflectionHelpers.getField(engine, "bubbles");
        // The size grows by one per call up to 31 and then stays there: i = 30 gives 31, and i =
        // 39 gives min(40, 31) = 31.
        for (int i = 0; i < 40; i++) {
            engine.createBubble(10 * i, 10 * i);
            assertEquals(Math.min(i + 1, 31), bubbles.size());
        }
    }

    @Test
    public void overlappingPairIsRecordedOnceUntilApart() {
        ForestLiveWallpaper.MyWallpaperEngine engine = startEngine();
        List<MyParticleCollision> collision = ReflectionHelpers.getField(engine, "collision");
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        // The two particles are 10 pixels apart with zero drift, so they overlap and stay in place
        // across frames.
        engine.createBubble(100, 100);
        engine.oneBubble.offsetX = engine.oneBubble.offsetY = 0;
        engine.createBubble(110, 100);
        Particle second = engine.oneBubble;
        second.offsetX = second.offsetY = 0;

        // A second frame must not add a duplicate of the pair at list indexes 0 and 1.
        engine.drawFrame(canvas);
        engine.drawFrame(canvas);
        assertEquals(1, collision.size());
        assertEquals(0, collision.get(0).key1);
        assertEquals(1, collision.get(0).key2);

        // Moving the second particle far away ends the overlap, so the next frame must drop the
        // pair.
        second.x = 300;
        engine.drawFrame(canvas);
        assertEquals(0, collision.size());
    }
}
