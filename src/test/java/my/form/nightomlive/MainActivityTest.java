/*
 * A Robolectric test that runs MainActivity through setup and reads the intent it started from the
 * shadow, without launching anything. The test checks that the intent is the live-wallpaper change
 * action, that it names ForestLiveWallpaper as its component, and that the activity is already
 * finishing.
 */
package my.form.nightomlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchOpensLiveWallpaperPreviewAndCloses() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, preview.getAction());
        ComponentName wallpaper = preview.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT);
        assertEquals(new ComponentName(activity, ForestLiveWallpaper.class), wallpaper);
        assertTrue(activity.isFinishing());
    }
}
