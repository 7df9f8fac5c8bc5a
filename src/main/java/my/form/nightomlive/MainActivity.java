package my.form.nightomlive;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

public class MainActivity extends Activity {
    // The six particle images that the wallpaper scatters and spawns on touch.
    static Integer[] selectedparticle = {
            R.drawable.particle1, R.drawable.particle2, R.drawable.particle3,
            R.drawable.particle4, R.drawable.particle5, R.drawable.particle6};
    // Set by ForestLiveWallpaper.onCreate; each frame scales it to the canvas.
    static Bitmap finalbackground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                new ComponentName(this, ForestLiveWallpaper.class));
        startActivity(intent);
        finish();
    }
}
