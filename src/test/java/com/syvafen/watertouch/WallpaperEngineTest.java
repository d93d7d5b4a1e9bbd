/*
 * Each test goes through the steps the wallpaper system would take. attach builds the service and
 * engine and swaps in the spied renderer, and showSurface and setVisible bring up drawing.
 * Touches, preference writes and settings activities are then checked against calls on the spy.
 * Work on the render thread is observed through Mockito timeouts or by draining its queue, while
 * delayed work on the main thread, such as rain, runs only when the test advances the main looper.
 * destroy ends any render thread still running after a test.
 */
package com.syvafen.watertouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyFloat;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.syvafen.gp.watertouchfree.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.objenesis.ObjenesisStd;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs the wallpaper from WaterTouchWallpaperService. The test plays the wallpaper system's part
 * only: it attaches the engine, gives it a surface, reports visibility and passes on touches. The
 * renderer is watched through a spy that calls its real (native) methods.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperEngineTest {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private WaterTouchWallpaperService.WallpaperEngine engine;
    /** The engine's own renderer stays referenced: it is the one listening for preference changes. */
    private WaterTouchRenderer listeningRenderer;
    private WaterTouchRenderer renderer;

    /** What the wallpaper system does when it attaches an engine: onCreate with its holder. */
    private void attach(boolean preview) throws Exception {
        WaterTouchWallpaperService service = Robolectric.setupService(WaterTouchWallpaperService.class);
        engine = (WaterTouchWallpaperService.WallpaperEngine) service.onCreateEngine();
        listeningRenderer = engine.renderer;
        // The spy is a copy made by Mockito, so it must replace the renderer both in the field and
        // through setRenderer for the engine's calls to be seen.
        renderer = spy(listeningRenderer);
        engine.renderer = renderer;
        engine.setRenderer(renderer);
        // Objenesis builds the engine wrapper without running its constructor, so only the preview
        // flag set next means anything. The engine's isPreview reads that flag from this wrapper.
        Object wrapper = new ObjenesisStd().newInstance(
                Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper"));
        ReflectionHelpers.setField(wrapper, "mIsPreview", preview);
        ReflectionHelpers.setField(engine, "mIWallpaperEngine", wrapper);
        engine.onCreate(engine.getSurfaceHolder());
    }

    private void showSurface(int width, int height) {
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, width, height);
    }

    private void setVisible(boolean visible) {
        // isVisible reports mReportedVisible, which the system normally keeps up to date, so the
        // field is set before the callback.
        ReflectionHelpers.setField(engine, "mReportedVisible", visible);
        engine.onVisibilityChanged(visible);
    }

    /** Waits until the render thread has run every event queued so far. */
    private void drainRenderThread() {
        // Events queued earlier finish before this empty one runs. Tests drain before
        // clearInvocations so that older calls are not counted afterwards.
        engine.renderThread.queueEventAndWait(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /** The system delivers touches only to a window that is touchable, and recycles each event. */
    private void touch(int x, int y) {
        int flags = ReflectionHelpers.getField(engine, "mWindowFlags");
        // If the engine has made its window untouchable, the touch is dropped, as the system would
        // drop it.
        if ((flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0) {
            MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
            engine.onTouchEvent(event);
            event.recycle();
        }
    }

    @After
    public void destroy() {
        // Some tests destroy the engine themselves, and the alive check keeps it from being
        // destroyed twice.
        if (engine != null && engine.renderThread.isAlive()) {
            engine.onDestroy();
        }
    }

    @Test
    public void drawsThePictureOnTheSurface() throws Exception {
        attach(false);
        showSurface(1080, 1920);
        setVisible(true);

        // After the surface and visibility calls, the render thread already reports ready, with no
        // wait.
        assertTrue(engine.renderThread.isReady());
        // the smallest powers of two covering 1080x1920, within the GL limit of 4096 capped at 2048
        assertEquals(2048, renderer.width);
        assertEquals(2048, renderer.height);
        // the default picture is 96x64
        verify(renderer, timeout(2000)).nativeSetBackgroundParameters(1.5f);
        // Drawing keeps going: three or more frames arrive within two seconds.
        verify(renderer, timeout(2000).atLeast(3)).nativeOnDrawFrame(0);

        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBX_8888, 300, 100);
        // These are the next powers of two: 300 lies between 256 and 512, and 100 lies between 64
        // and 128.
        assertEquals(512, renderer.width);
        assertEquals(128, renderer.height);

        // a destroyed surface is let go of before the call returns, and a new one draws again
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        assertNull(ReflectionHelpers.getField(ReflectionHelpers.getField(engine.renderThread, "eglHelper"), "surface"));
        clearInvocations(renderer);
        showSurface(1080, 1920);
        verify(renderer, timeout(2000).atLeastOnce()).nativeOnDrawFrame(0);
    }

    @Test
    public void touchDropsARippleOnTheRenderThread() throws Exception {
        attach(false);
        showSurface(1080, 1920);
        setVisible(true);

        // both touches wait on the render thread after their events are recycled
        final CountDownLatch held = new CountDownLatch(1);
        // This event holds the render thread on the latch, so both touches stay queued, with their
        // events already recycled, until countDown. The coordinates checked afterwards must
        // therefore have been copied out before the recycle.
        engine.renderThread.queueEvent(new Runnable() {
            @Override
            public void run() {
                try {
                    held.await();
                } catch (InterruptedException e) {
                }
            }
        });
        touch(120, 340);
        touch(500, 600);
        held.countDown();
        verify(renderer, timeout(2000)).nativeOnTouch(120, 340);
        verify(renderer, timeout(2000)).nativeOnTouch(500, 600);
    }

    @Test
    public void rainFallsWhileShowingAtTheChosenRate() throws Exception {
        prefs.edit().putInt("rain", 100).commit();
        attach(false);
        showSurface(1080, 1920);
        setVisible(true);
        // Advancing the main looper's clock by 250 ms lets scheduled rain drops fire; at rain 100,
        // at least one reaches nativeOnTouch.
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        verify(renderer, timeout(2000).atLeastOnce()).nativeOnTouch(anyInt(), anyInt());

        drainRenderThread();
        prefs.edit().putInt("rain", 0).commit();
        clearInvocations(renderer);
        // With rain at 0, twenty seconds of main-looper time bring no drop.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        drainRenderThread();
        verify(renderer, never()).nativeOnTouch(anyInt(), anyInt());

        // Raising the rate again restarts the drops without reattaching the engine.
        prefs.edit().putInt("rain", 100).commit();
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        verify(renderer, timeout(2000).atLeastOnce()).nativeOnTouch(anyInt(), anyInt());

        drainRenderThread();
        // A hidden wallpaper gets no rain, even at rate 100.
        setVisible(false);
        clearInvocations(renderer);
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        drainRenderThread();
        verify(renderer, never()).nativeOnTouch(anyInt(), anyInt());
    }

    @Test
    public void changedSettingsReachTheRunningWallpaper() throws Exception {
        attach(false);
        showSurface(1080, 1920);
        setVisible(true);
        verify(renderer, timeout(2000)).nativeSetBackgroundParameters(anyFloat());

        clearInvocations(renderer);
        prefs.edit().putInt("shadows", 10).commit();
        // Only the shadows value changed, and the background parameters are not sent again for a
        // setting that leaves the picture alone.
        verify(renderer, timeout(2000)).nativeSetParameters(10, 64, 150, 55, 50, false);
        verify(renderer, never()).nativeSetBackgroundParameters(anyFloat());

        // Choosing another stock picture sends the background parameters again.
        prefs.edit().putString("picture", "lobster").commit();
        verify(renderer, timeout(2000)).nativeSetBackgroundParameters(1.5f);

        // the user's own picture, and then its quarter turn, each reload the texture
        Files.copy(RuntimeEnvironment.getApplication().getResources().openRawResource(R.drawable.pool),
                new File(RuntimeEnvironment.getApplication().getFilesDir(), "background_cache").toPath());
        clearInvocations(renderer);
        prefs.edit().putString("picture_type", "custom").commit();
        verify(renderer, timeout(2000)).nativeSetBackgroundParameters(1.5f);
        prefs.edit().putInt("picture_rotation", 90).commit();
        // A quarter turn swaps width and height, so the 96 by 64 picture's ratio becomes 64 over
        // 96.
        verify(renderer, timeout(2000)).nativeSetBackgroundParameters(64f / 96f);

        prefs.edit().putBoolean("accelerometer", true).commit();
        // There is no timeout here, because sensor settings reach the renderer by the time commit
        // returns. 75 is the default parallax.
        verify(renderer).nativeConfigureSensors(true, 75);
        prefs.edit().putInt("parallax", 30).commit();
        verify(renderer).nativeConfigureSensors(true, 30);

        // sideways, the picture's position is the one kept for that orientation
        shadowOf(renderer.display).setRotation(Surface.ROTATION_90);
        prefs.edit().putInt("bgpos1", 20).commit();
        verify(renderer, timeout(2000).atLeastOnce()).nativeSetParameters(10, 64, 150, 55, 20, false);
    }

    @Test
    public void destroyEndsTheRenderThreadAndClosesSettings() throws Exception {
        attach(false);
        showSurface(1080, 1920);
        setVisible(true);
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // A nonzero nativeHandle shows that native state exists while the engine runs. onDestroy
        // must finalize that state and zero the handle.
        assertNotEquals(0L, (long) ReflectionHelpers.getField(renderer, "nativeHandle"));

        engine.onDestroy();
        // Running the main looper first lets any main-thread work from onDestroy run before the
        // checks.
        ShadowLooper.idleMainLooper();
        assertFalse(engine.renderThread.isAlive());
        verify(renderer).nativeOnFinalize();
        assertEquals(0L, (long) ReflectionHelpers.getField(renderer, "nativeHandle"));
        assertTrue(settings.get().isFinishing());
        settings.pause().stop().destroy();
    }

    @Test
    public void openSettingsKeepTheHiddenWallpaperAnimating() throws Exception {
        prefs.edit().putInt("rain", 100).putBoolean("accelerometer", true).commit();
        attach(false);
        showSurface(1080, 1920);
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Settings are open with focus and the engine is never made visible, yet rain falls and
        // the sensors are set up, so the wallpaper behind settings keeps animating.
        settings.windowFocusChanged(true);
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        assertFalse(engine.isVisible());
        verify(renderer, timeout(2000).atLeastOnce()).nativeOnTouch(anyInt(), anyInt());
        verify(renderer, atLeastOnce()).nativeConfigureSensors(true, 75);
        settings.pause().stop().destroy();
    }

    @Test
    public void previewOpensSettingsOnlyWithShownews() throws Exception {
        attach(true);
        // A preview without shownews opens nothing. Each engine is destroyed before the next
        // attach so that its render thread ends.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        engine.onDestroy();

        prefs.edit().putBoolean("shownews", true).commit();
        attach(false);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        engine.onDestroy();

        // Preview and shownews together start SettingsActivity on attach.
        attach(true);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
    }
}
