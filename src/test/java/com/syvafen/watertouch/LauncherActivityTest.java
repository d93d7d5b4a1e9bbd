/*
 * Checks the order LauncherActivity tries when started. It first opens the live wallpaper preview
 * of WaterTouchWallpaperService, then falls back to the general live wallpaper chooser with a hint
 * toast, and finally shows only a toast when no picker resolves. It finishes itself in every case.
 */
package com.syvafen.watertouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import com.syvafen.gp.watertouchfree.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startOnlyWhatResolves() {
        // With activity checking on, startActivity fails for intents that nothing registered can
        // handle, so each test decides which picker exists.
        shadowOf(app).checkActivities(true);
    }

    private void installPicker(String action) {
        ComponentName picker = new ComponentName("com.android.wallpaper.livepicker", action);
        IntentFilter filter = new IntentFilter(action);
        // Implicit starts only match filters that carry CATEGORY_DEFAULT, so without it the fake
        // picker would never resolve.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(picker);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(picker, filter);
    }

    private Activity launch() {
        // setup takes the activity through create, start and resume, so whatever it does on launch
        // has already happened.
        return Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    @Test
    public void opensThePreviewOfThisWallpaper() {
        // Only the preview action resolves here, so the first choice must be taken.
        installPicker(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        Activity launcher = launch();

        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, started.getAction());
        ComponentName wallpaper = started.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT);
        assertEquals(new ComponentName(app, WaterTouchWallpaperService.class), wallpaper);
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void fallsBackToTheChooserThenToAMessage() {
        installPicker(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
        Activity launcher = launch();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, started.getAction());
        // The chooser is started without history, so it is not kept on the back stack once the
        // user leaves it.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
        // The hint is read from the toast's view, which this test expects to be a TextView.
        TextView hint = (TextView) ShadowToast.getLatestToast().getView();
        assertEquals(app.getString(R.string.pick_wallpaper), hint.getText().toString());
        assertTrue(launcher.isFinishing());

        // With the chooser gone, no picker resolves and the last fallback is reached. The toast
        // reset keeps the earlier hint from being read as the new message.
        shadowOf(app.getPackageManager()).removeActivity(
                new ComponentName("com.android.wallpaper.livepicker", WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER));
        ShadowToast.reset();
        launcher = launch();
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertEquals(app.getString(R.string.i_am_a_wallpaper), ShadowToast.getTextOfLatestToast());
        assertTrue(launcher.isFinishing());
    }
}
