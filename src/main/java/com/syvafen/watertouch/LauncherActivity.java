package com.syvafen.watertouch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.Toast;

import com.syvafen.gp.watertouchfree.R;

// Opens the system picker for this live wallpaper and closes itself
public class LauncherActivity extends Activity {
    @SuppressLint("InlinedApi")
    @Override
    protected void onResume() {
        super.onResume();
        // try the direct wallpaper selector first, fall back to the live wallpaper chooser
        try {
            // Names this app's own wallpaper service so the system can open its preview directly.
            Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER).putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(getPackageName(), WaterTouchWallpaperService.class.getName()));
            startActivity(intent);
        } catch (Exception e) {
            // Reached when the direct picker cannot be started; the generic chooser needs the user
            // to find this wallpaper, hence the toast.
            try {
                Intent intent = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
                // there was no direct wallpaper selector, so we have to show a toast to tell the user what to do:
                final Toast toast = new Toast(this);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setView(getLayoutInflater().inflate(R.layout.pick_wallpaper_toast, null));
                toast.show();
            } catch (Exception e2) {
                // Last resort when no chooser exists either: only a message is shown.
                Toast.makeText(this, getString(R.string.i_am_a_wallpaper), Toast.LENGTH_LONG).show();
            }
        }
        // Runs on every path, so this activity never stays on screen.
        finish();
    }
}
