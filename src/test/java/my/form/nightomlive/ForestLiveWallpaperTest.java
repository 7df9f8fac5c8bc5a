package my.form.nightomlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedMessageQueue;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ForestLiveWallpaperTest {
    static final int BACKGROUND = 0xFF102040;
    // The colours of res/drawable/particle1..6.png, in selectedparticle order.
    static final int[] PARTICLES = {0xFFFF3030, 0xFFFF9900, 0xFFFFFF00, 0xFF30FF30, 0xFF00FFFF, 0xFFFF00FF};

    /** Starts the wallpaper as Android does: service, engine, engine on its surface, visible. */
    static ForestLiveWallpaper.MyWallpaperEngine startEngine() {
        ForestLiveWallpaper service = Robolectric.setupService(ForestLiveWallpaper.class);
        ForestLiveWallpaper.MyWallpaperEngine engine = (ForestLiveWallpaper.MyWallpaperEngine) service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        engine.onVisibilityChanged(true);
        return engine;
    }

    static int pendingMessages() {
        return ((ShadowPausedMessageQueue) shadowOf(Looper.getMainLooper().getQueue())).internalGetSize();
    }

    @Test
    public void serviceStartedWithoutActivityDrawsBackgroundAndParticles() {
        MainActivity.finalbackground = null;
        ForestLiveWallpaper.MyWallpaperEngine engine = startEngine();
        // The surface gives no canvas here: the frame is skipped and the loop goes on.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pendingMessages());

        Bitmap frame = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        engine.nyanNyan(new Canvas(frame));

        int[] pixels = new int[frame.getWidth() * frame.getHeight()];
        frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
        Set<Integer> colours = new HashSet<>();
        for (int pixel : pixels) colours.add(pixel);
        assertTrue(colours.contains(BACKGROUND));
        for (int particle : PARTICLES) assertTrue(Integer.toHexString(particle), colours.contains(particle));
    }

    @Test
    public void onlyVisibleWallpaperKeepsOneFramePending() {
        ForestLiveWallpaper.MyWallpaperEngine engine = startEngine();
        shadowOf(Looper.getMainLooper()).idle();
        engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, -100, 0);
        assertEquals(1, pendingMessages());

        engine.onVisibilityChanged(false);
        assertEquals(0, pendingMessages());

        engine.onVisibilityChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        assertEquals(0, pendingMessages());
    }
}
