/*
 * Hosts a tabbed settings screen whose tab strip and swipeable page area are kept in step by
 * TabPagerAdapter, which creates each tab's fragment from a class and an argument bundle the first
 * time its page is needed. Resumed instances are tracked in a static stack, so finishAll can close
 * every open settings screen from any thread. On resume and pause the activity tells the active
 * wallpaper engine whether it is visible and sets the static isResumed flag, which the engine also
 * checks before it keeps sensors and rain running. Window flags let touches outside the window
 * reach whatever lies behind it, and an outside touch closes the screen.
 */
package com.syvafen.watertouch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.syvafen.gp.watertouchfree.R;

import java.util.ArrayList;
import java.util.Stack;

// Activity that holds the settings UI
public class SettingsActivity extends AppCompatActivity {
    /**
     * True between onResume and onPause, so the wallpaper engine keeps sensors and rain active
     * while settings are in front even when the wallpaper itself is not visible.
     */
    public static boolean isResumed = false;

    // Pager adapter that keeps the tab host and the view pager in sync
    public static class TabPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener {
        /**
         * TabHost needs a content view for every tab; this supplies an empty zero-size view
         * because the real page is shown by the ViewPager.
         */
        static class EmptyTabContentFactory implements TabHost.TabContentFactory {
            private final Context context;

            public EmptyTabContentFactory(Context context) {
                this.context = context;
            }

            @Override
            public View createTabContent(String tag) {
                View v = new View(context);
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);
                return v;
            }
        }

        /**
         * Holds what getItem needs to build a tab's fragment on demand.
         */
        static final class TabInfo {
            private final Class<?> fragmentClass;
            private final Bundle args;

            TabInfo(Class<?> fragmentClass, Bundle args) {
                this.fragmentClass = fragmentClass;
                this.args = args;
            }
        }

        /**
         * A tab's index here matches its index in the TabHost and its pager position, because
         * addTab appends to both in the same call.
         */
        private final ArrayList<TabInfo> tabs = new ArrayList<>();
        private final Context context;
        private final TabHost tabHost;
        private final ViewPager viewPager;

        /**
         * Registers itself as the pager's adapter and as the listener on both views, so a change
         * on either side moves the other.
         */
        public TabPagerAdapter(FragmentActivity activity, TabHost tabHost, ViewPager pager) {
            super(activity.getSupportFragmentManager());
            context = activity;
            this.tabHost = tabHost;
            this.viewPager = pager;
            this.tabHost.setOnTabChangedListener(this);
            this.viewPager.setAdapter(this);
            this.viewPager.setOnPageChangeListener(this);
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when it has no fragment for the position yet;
            // the fragment is created by class name with the stored arguments, which are null for
            // every tab in setupTabs.
            TabInfo info = tabs.get(position);
            return Fragment.instantiate(context, info.fragmentClass.getName(), info.args);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onTabChanged(String tag) {
            // The tag is ignored; the pager follows the tab index.
            int position = tabHost.getCurrentTab();
            viewPager.setCurrentItem(position);
        }

        /**
         * Replaces the caller's text indicator with a view inflated from tabs_layout, then calls
         * notifyDataSetChanged so the pager picks up the new count.
         */
        public void addTab(TabHost.TabSpec spec, Class<?> fragmentClass, String title, int iconRes, Bundle args) {
            spec.setContent(new EmptyTabContentFactory(context));
            View tabView = LayoutInflater.from(context).inflate(R.layout.tabs_layout, null);
            ((TextView) tabView.findViewById(R.id.title)).setText(title);
            ((ImageView) tabView.findViewById(R.id.icon)).setImageResource(iconRes);
            spec.setIndicator(tabView);
            TabInfo info = new TabInfo(fragmentClass, args);
            tabs.add(info);
            tabHost.addTab(spec);
            notifyDataSetChanged();
        }

        @Override
        public void onPageSelected(int position) {
            TabWidget widget = tabHost.getTabWidget();
            int oldFocusability = widget.getDescendantFocusability();
            // Blocks focus on the tab strip while it is switched, so selecting a tab from a swipe
            // does not pull focus there; the previous focus setting is restored afterwards.
            widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            tabHost.setCurrentTab(position);
            widget.setDescendantFocusability(oldFocusability);
        }
    }

    protected TabHost tabHost;
    protected ViewPager viewPager;
    protected TabPagerAdapter tabsAdapter;
    /**
     * Fetched once in onCreate; null when no engine is active, and then every visibility call on
     * it is skipped.
     */
    protected WaterTouchWallpaperService.WallpaperEngine wallpaperEngine = null;

    private static Stack<Activity> activityStack = new Stack<Activity>();

    /**
     * Pops every entry and posts finish to that activity's UI thread, so it may be called from any
     * thread; the stack is empty afterwards.
     */
    public static synchronized void finishAll() {
        while (!activityStack.isEmpty()) {
            final Activity activity = activityStack.pop();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.finish();
                }
            });
        }
    }

    public static synchronized void addActivity(Activity activity) {
        // The contains check keeps one entry per activity when onResume runs again.
        if (! activityStack.contains(activity))
            activityStack.push(activity);
    }

    public static synchronized void removeActivity(Activity activity) {
        activityStack.remove(activity);
    }

    /**
     * The order of these calls fixes the tab positions 0 to 5; the tag restored in onCreate must
     * be one of these tags.
     */
    protected void setupTabs() {
        tabsAdapter.addTab(tabHost.newTabSpec("info").setIndicator("Info"), InfoFragment.class, "Info", android.R.drawable.ic_menu_info_details, null);
        tabsAdapter.addTab(tabHost.newTabSpec("more").setIndicator("More"), MoreFragment.class, "More", R.drawable.ic_menu_star, null);
        tabsAdapter.addTab(tabHost.newTabSpec("settings").setIndicator("Settings"), ParametersFragment.class, "Settings", android.R.drawable.ic_menu_preferences, null);
        tabsAdapter.addTab(tabHost.newTabSpec("settings2").setIndicator("Settings2"), ParallaxSettingsFragment.class, "Settings2", android.R.drawable.ic_menu_preferences, null);
        tabsAdapter.addTab(tabHost.newTabSpec("background").setIndicator("Background"), BackgroundFragment.class, "Background", android.R.drawable.ic_menu_gallery, null);
        tabsAdapter.addTab(tabHost.newTabSpec("LegalStuff").setIndicator("LegalStuff"), LegalFragment.class, "LegalStuff", android.R.drawable.ic_menu_info_details, null);
    }

    /**
     * Opens the get_pro_url link; if no app can handle it the homepage link is tried, and if that
     * fails too nothing happens.
     */
    public void onClickGetPro(View v) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.get_pro_url)));
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        try {
            startActivity(i);
        } catch (Exception e) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(getString(R.string.visit_homepage_url))));
            } catch (Exception e2) {
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wallpaperEngine = WaterTouchWallpaperService.getActiveEngine();
        setContentView(R.layout.settings_activity);
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        // setup must run before any tab is added to a TabHost looked up by id.
        tabHost.setup();
        viewPager = (ViewPager) findViewById(R.id.pager);
        tabsAdapter = new TabPagerAdapter(this, tabHost, viewPager);
        setupTabs();
        if (savedInstanceState != null) {
            // Restores the tag saved in onSaveInstanceState; selecting it fires onTabChanged,
            // which moves the pager too.
            tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
        }
        // NOT_TOUCH_MODAL passes touches outside the window to windows behind it, and
        // WATCH_OUTSIDE_TOUCH still reports them here as ACTION_OUTSIDE for onTouchEvent.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
    }

    @Override
    protected void onPause() {
        SettingsActivity.removeActivity(this);
        if (wallpaperEngine != null) {
            wallpaperEngine.onVisibilityChanged(false);
        }
        isResumed = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        SettingsActivity.addActivity(this);
        if (wallpaperEngine != null) {
            // If the engine's render thread is not ready the screen closes itself; otherwise the
            // engine is marked visible so the wallpaper keeps animating behind the settings.
            if (!wallpaperEngine.renderThread.isReady()) {
                finish();
            } else {
                wallpaperEngine.onVisibilityChanged(true);
            }
        }
        // Recentres the window and reapplies the outside-touch flag on every resume.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        getWindow().setAttributes(params);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        isResumed = true;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Cleared on every resume; commit writes synchronously.
        prefs.edit().putBoolean("firstlaunch", false).commit();

        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("tab", tabHost.getCurrentTabTag());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // An outside touch closes the screen; the event is not consumed in either case.
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            finish();
            return false;
        }
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Looks up the current engine afresh instead of the one cached in onCreate, which may
            // since have changed.
            WaterTouchWallpaperService.WallpaperEngine engine = WaterTouchWallpaperService.getActiveEngine();
            if (engine != null) {
                engine.onVisibilityChanged(true);
            }
        }
    }
}
