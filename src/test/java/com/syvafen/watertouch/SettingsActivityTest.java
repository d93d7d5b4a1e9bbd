/*
 * Drives SettingsActivity under Robolectric: its six tabs and the pager stay in step, each page's
 * buttons start the expected intents, and its seek bars write the default SharedPreferences and
 * follow later changes there. The window also grows with each page. Every test opens a fresh
 * activity in open and tears it down in close. page selects a tab and returns that page's fragment
 * view, and handleOnly decides which URL schemes can be opened, since the link buttons fall back
 * when a scheme does not resolve.
 */
package com.syvafen.watertouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syvafen.gp.watertouchfree.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity activity;

    @Before
    public void open() {
        // The static engine field outlives a single test, so it is cleared before the activity is
        // built.
        WaterTouchWallpaperService.activeEngine = null;
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    private View page(int position) {
        activity.tabHost.setCurrentTab(position);
        // Running the main looper lets the pager commit the fragment for the chosen tab before it
        // is looked up.
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Lets startActivity fail unless something handles the scheme, as on a device. */
    private void handleOnly(String... schemes) {
        shadowOf(app).checkActivities(true);
        for (String scheme : schemes) {
            // Each scheme gets its own component, and handlers from earlier calls stay registered,
            // so later calls only add schemes.
            ComponentName handler = new ComponentName("handler", scheme);
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme(scheme);
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(handler);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(handler, filter);
        }
    }

    private void touch(View view, int action, float fraction) {
        // Touches land at a fraction of the width and at half the height. On a SeekBar this picks
        // a progress roughly in that proportion; for example, 1f reaches the end of the bar.
        float x = view.getWidth() * fraction;
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, view.getHeight() / 2f, 0));
    }

    private void tap(View view, float fraction) {
        touch(view, MotionEvent.ACTION_DOWN, fraction);
        touch(view, MotionEvent.ACTION_UP, fraction);
    }

    private static boolean hasLink(TextView text) {
        // The cast assumes the text is Spanned. Both a link movement method and at least one
        // URLSpan are needed, so text that only looks like a link fails.
        return text.getMovementMethod() instanceof LinkMovementMethod
                && ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class).length > 0;
    }

    @Test
    public void sixTabsMoveWithThePagerAndSurviveARestart() {
        String[] tags = {"info", "more", "settings", "settings2", "background", "LegalStuff"};
        assertEquals(6, activity.viewPager.getAdapter().getCount());
        for (String tag : tags) {
            assertNotNull(shadowOf(activity.tabHost).getSpecByTag(tag));
        }
        // Tab to pager: background is the fifth tag, which is item 4. Then pager to tab: item 3
        // selects settings2.
        activity.tabHost.setCurrentTabByTag("background");
        assertEquals(4, activity.viewPager.getCurrentItem());
        activity.viewPager.setCurrentItem(3);
        assertEquals("settings2", activity.tabHost.getCurrentTabTag());

        // recreate runs a configuration change, so the chosen tab and page must be restored from
        // saved state.
        activity = controller.recreate().get();
        assertEquals("settings2", activity.tabHost.getCurrentTabTag());
        assertEquals(3, activity.viewPager.getCurrentItem());
    }

    @Test
    public void aTouchOutsideCloses() {
        // A touch inside the window is ignored; only ACTION_OUTSIDE, which is sent for touches
        // beyond the window, finishes the activity.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertFalse(activity.isFinishing());
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, -10, -10, 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void infoTabShowsTheAppAndOpensItsPages() {
        // Only web schemes resolve, so the social buttons find no app for their own scheme and
        // open web pages instead.
        handleOnly("https", "http");
        View info = page(0);
        assertEquals(app.getString(R.string.app_name) + " 1.3.1",
                ((TextView) info.findViewById(R.id.textViewAppName)).getText().toString());
        assertTrue(hasLink(info.findViewById(R.id.textViewWebsite)));

        // no Facebook or Twitter app: their web pages open
        info.findViewById(R.id.facebookbutton).performClick();
        assertEquals("https://m.facebook.com/SampleStudio", nextStarted().getDataString());
        info.findViewById(R.id.twitterbutton).performClick();
        assertEquals("https://mobile.twitter.com/SampleStudio", nextStarted().getDataString());
        info.findViewById(R.id.plusbutton).performClick();
        assertEquals("https", nextStarted().getData().getScheme());
        // Once fb resolves, the Facebook button prefers it over the web page.
        handleOnly("fb");
        info.findViewById(R.id.facebookbutton).performClick();
        assertEquals("fb", nextStarted().getData().getScheme());

        // With checking off, the chooser and store intents are recorded even though nothing
        // handles them.
        shadowOf(app).checkActivities(false);
        info.findViewById(R.id.button_share).performClick();
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent sent = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.share_me_url), sent.getStringExtra(Intent.EXTRA_TEXT));

        info.findViewById(R.id.button_rate_me).performClick();
        assertEquals(app.getString(R.string.thank_you), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.rate_me_url), nextStarted().getDataString());
    }

    @Test
    public void moreTabOpensMoreApps() {
        View more = page(1);
        more.findViewById(R.id.button_play_store).performClick();
        assertEquals(app.getString(R.string.more_apps_url), nextStarted().getDataString());
        more.findViewById(R.id.button_play_store_caption).performClick();
        assertEquals(app.getString(R.string.more_apps_url), nextStarted().getDataString());
    }

    @Test
    public void settingsTabSavesSpeedAndRainOnRelease() {
        View settings = page(2);
        SeekBar speed = settings.findViewById(R.id.seekBarSpeed);
        // 55 is the speed bar's value when no coupling preference is saved.
        assertEquals(55, speed.getProgress());
        touch(speed, MotionEvent.ACTION_DOWN, 0.25f);
        // Speed is saved only on release, unlike parallax on the settings2 tab, which is saved
        // while dragging.
        assertFalse(prefs.contains("coupling"));
        touch(speed, MotionEvent.ACTION_UP, 0.25f);
        assertTrue(prefs.getInt("coupling", 55) < 50);
        assertEquals(prefs.getInt("coupling", 55), speed.getProgress());

        SeekBar rain = settings.findViewById(R.id.seekBarRain);
        // A tap at the right end sets the rain bar to its maximum, which the test expects to be
        // 100.
        tap(rain, 1f);
        assertEquals(100, prefs.getInt("rain", 64));

        for (int id : new int[] {R.id.seekBarShadows, R.id.seekBarSpecular, R.id.seekBarRefraction}) {
            assertFalse(settings.findViewById(id).isEnabled());
        }
        // The refraction bar is disabled but still follows the stored preference, so writing the
        // preference from outside moves the bar.
        prefs.edit().putInt("refraction", 200).commit();
        assertEquals(200, ((SeekBar) settings.findViewById(R.id.seekBarRefraction)).getProgress());
    }

    @Test
    public void getProOpensTheStoreElseTheHomepage() {
        // Only http resolves, so the market link fails and the homepage URL is opened instead.
        // Registering market afterwards makes the store link win.
        handleOnly("http");
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // The button is found by its text, as the first view on the settings page that shows it.
        page(2).findViewsWithText(found, app.getString(R.string.get_pro), View.FIND_VIEWS_WITH_TEXT);
        View getPro = found.get(0);
        getPro.performClick();
        assertEquals(app.getString(R.string.visit_homepage_url), nextStarted().getDataString());
        handleOnly("market");
        getPro.performClick();
        assertEquals(app.getString(R.string.get_pro_url), nextStarted().getDataString());
    }

    @Test
    public void settings2TabSavesParallaxWhileDragging() {
        View settings2 = page(3);
        SeekBar parallax = settings2.findViewById(R.id.seekBarParallaxStrength);
        assertEquals(75, parallax.getProgress());
        touch(parallax, MotionEvent.ACTION_DOWN, 0.5f);
        // Moving from the middle to a tenth of the width, without lifting, already saves a value
        // below 20.
        touch(parallax, MotionEvent.ACTION_MOVE, 0.1f);
        assertTrue(prefs.getInt("parallax", 75) < 20);
        assertFalse(settings2.findViewById(R.id.checkBoxRainbow).isEnabled());
        assertFalse(settings2.findViewById(R.id.checkBoxAccelerometer).isEnabled());
    }

    @Test
    public void backgroundTabPicksAPictureAndKeepsAPositionPerOrientation() {
        View background = page(4);
        SeekBar position = background.findViewById(R.id.seekBarBackgroundPosition);
        // In rotation 0 the position is kept under bgpos0, and bgpos1 stays unset.
        tap(position, 0f);
        assertEquals(0, prefs.getInt("bgpos0", 50));
        assertFalse(prefs.contains("bgpos1"));
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // After turning to ROTATION_90 the bar reads bgpos1, so the stored 80 appears at once. The
        // next tap writes bgpos1, while bgpos0 keeps its 0.
        prefs.edit().putInt("bgpos1", 80).commit();
        assertEquals(80, position.getProgress());
        tap(position, 1f);
        assertEquals(100, prefs.getInt("bgpos1", 50));
        assertEquals(0, prefs.getInt("bgpos0", 50));

        // Every child of the grid holding imageViewSIPool is a stock picture. Each pick saves the
        // picture's name and type and resets the positions for both orientations to 50.
        ViewGroup grid = (ViewGroup) background.findViewById(R.id.imageViewSIPool).getParent();
        java.util.Set<String> pictures = new java.util.HashSet<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            grid.getChildAt(i).performClick();
            pictures.add(prefs.getString("picture", null));
            assertEquals("stock", prefs.getString("picture_type", null));
            assertEquals(50, prefs.getInt("bgpos0", 0));
            assertEquals(50, prefs.getInt("bgpos1", 0));
        }
        // Eleven different names mean that every grid entry selects its own picture.
        assertEquals(11, pictures.size());
        assertEquals(50, position.getProgress());
    }

    @Test
    public void legalTabShowsTheTextsWithLinks() {
        View legal = page(5);
        assertEquals(app.getString(R.string.app_name) + " 1.3.1",
                ((TextView) legal.findViewById(R.id.textViewAppName)).getText().toString());
        assertTrue(hasLink(legal.findViewById(R.id.textViewCopyright)));
        assertTrue(hasLink(legal.findViewById(R.id.textViewLegal)));
    }

    @Test
    public void eachPageGrowsTheWindowUpToNinetyPercentOfTheScreen() {
        // The window is capped at 90 percent of the screen in each direction; for example, a
        // screen 1000 pixels wide allows at most 900.
        int maxWidth = (int) (activity.getWindowManager().getDefaultDisplay().getWidth() * 0.9f);
        int maxHeight = (int) (activity.getWindowManager().getDefaultDisplay().getHeight() * 0.9f);
        for (int i = 0; i < 6; i++) {
            View content = page(i);
            // Measure specs of 0 are UNSPECIFIED, so the page reports the size it wants without
            // constraint.
            content.measure(0, 0);
            ViewGroup.LayoutParams window = activity.viewPager.getLayoutParams();
            // The pager's layout size must cover the page, or the cap when the page is bigger, and
            // must never exceed the cap.
            assertTrue(window.width >= Math.min(content.getMeasuredWidth(), maxWidth) && window.width <= maxWidth);
            assertTrue(window.height >= Math.min(content.getMeasuredHeight(), maxHeight) && window.height <= maxHeight);
        }
    }
}
