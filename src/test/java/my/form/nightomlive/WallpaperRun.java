/*
 * Follows the launch path end to end: it takes the wallpaper component from the intent that
 * MainActivity starts, loads that class by name, and builds the service. It then creates and shows
 * an engine, sends it three touches, and draws three frames, saving each frame as a PNG.
 */
package my.form.nightomlive;

import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Runs the app in its host the way Android does, under Robolectric, and writes frames as PNG
 * files under target/. Not part of the default test run: README.md gives its command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
public class WallpaperRun {
    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ComponentName component = shadowOf(activity).getNextStartedActivity()
                .getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT);
        // Loading the class by name makes the run use whichever component the activity names, not
        // a hard-coded class.
        Class<? extends WallpaperService> wallpaper =
                Class.forName(component.getClassName()).asSubclass(WallpaperService.class);
        WallpaperService service = Robolectric.buildService(wallpaper).create().get();
        WallpaperService.Engine engine = service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        engine.onVisibilityChanged(true);

        // Under the xxhdpi qualifier (3 pixels per dp), 360 by 800 dp comes to 1080 by 2400
        // pixels, so every touch below falls on the screen.
        DisplayMetrics display = Resources.getSystem().getDisplayMetrics();
        int[][] touches = {{300, 600}, {700, 1200}, {500, 1900}};
        for (int[] touch : touches) {
            engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, touch[0], touch[1], 0));
        }

        Bitmap bitmap = Bitmap.createBitmap(display.widthPixels, display.heightPixels, Bitmap.Config.ARGB_8888);
        // One bitmap is reused, so each frame is drawn over the last and the file holds the state
        // after that many frames.
        for (int i = 1; i <= 3; i++) {
            ((ForestLiveWallpaper.MyWallpaperEngine) engine).drawFrame(new Canvas(bitmap));
            // The target directory must already exist relative to the working directory, or
            // FileOutputStream throws.
            File file = new File("target", "frame-" + i + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("frame " + i + ": " + file.getAbsolutePath());
        }
    }
}
