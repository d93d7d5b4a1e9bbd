package com.syvafen.watertouch;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

public class WaterTouchWallpaperService extends GLWallpaperService
{

	String TAG = "WaterTouchWallpaperService"; // Tag for LogCat log messages

	/**
	 * Set to the engine whose surface was created last; the settings activity reads it.
	 */
	static WallpaperEngine activeEngine = null;

	public static synchronized WallpaperEngine getActiveEngine()
	{
		return activeEngine;
	}

	@Override public WallpaperService.Engine onCreateEngine()
	{

		return new WallpaperEngine();

	}




	protected class WallpaperEngine extends GLWallpaperService.GLEngine implements
			SharedPreferences.OnSharedPreferenceChangeListener
	{
		protected int rainAmount;

		/** The current chain of drops; a drop of an older chain schedules no more. */
		protected volatile RainRunnable rain;

		protected int surfaceWidth;

		protected int surfaceHeight;

		protected Handler handler = new Handler();

		protected String engineName = "MyEngine";

		protected WaterTouchRenderer renderer = new WaterTouchRenderer(
				getApplicationContext());

		protected SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		public WallpaperEngine()
		{
			super();
			setRenderer(renderer);
			setTouchEventsEnabled(true);
		}

		@Override public void onContextLost()
		{
			super.onContextLost();
		}

		@Override public void onContextRestored()
		{
			super.onContextRestored();
		}

		void updateSensors()
		{
			// Sensors stay configured while the wallpaper or the settings activity is visible;
			// otherwise they are switched off.
			if (isVisible() || SettingsActivity.isResumed) {
				renderer.nativeConfigureSensors(prefs.getBoolean("accelerometer", false),
						prefs.getInt("parallax", 75));
			} else {
				renderer.nativeConfigureSensors(false, 0);
			}
		}

		void updateRain()
		{
			// Pending drops are cleared and the old chain retired first, so a changed amount does
			// not add a second chain.
			handler.removeCallbacksAndMessages(null);
			rain = new RainRunnable();
			if (isVisible() || SettingsActivity.isResumed) {
				rainAmount = prefs.getInt("rain", 64);
				if (rainAmount != 0) {
					rain.scheduleNext();
				}
			}
		}


		@Override public void onCreate(SurfaceHolder surfaceHolder)
		{
			super.onCreate(surfaceHolder);

			// A preview opens the settings activity only when shownews is set.
			if (isPreview() && prefs.getBoolean("shownews", false)) {
				startActivity(new Intent(getApplicationContext(),
						SettingsActivity.class).addFlags(
						Intent.FLAG_ACTIVITY_NEW_TASK |
								Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
		}

		@Override public void onDestroy()
		{
			super.onDestroy();
			// A destroyed engine no longer serves the settings activity.
			if (activeEngine == this) {
				activeEngine = null;
			}
			// Closes any open settings activities along with the engine.
			SettingsActivity.finishAll();
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
		{
			if (key.equals("accelerometer") || key.equals("parallax")) {
				updateSensors();
			} else if (key.equals("rain")) {
				updateRain();
			}
		}

		@Override public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
											   int height)
		{
			super.onSurfaceChanged(holder, format, width, height);

			surfaceWidth = width;
			surfaceHeight = height;
		}

		@Override public void onSurfaceCreated(SurfaceHolder holder)
		{
			super.onSurfaceCreated(holder);

			activeEngine = this;
		}

		@Override public void onSurfaceDestroyed(SurfaceHolder holder)
		{
			super.onSurfaceDestroyed(holder);

			activeEngine = this;
		}

		@Override public void onTouchEvent(final MotionEvent event)
		{
			if (renderer != null) {
				// The event is recycled once this returns, so its position is read now.
				final int x = (int) event.getX();
				final int y = (int) event.getY();
				// The native touch runs on the render thread, like all other native calls.
				renderThread.queueEvent(new Runnable() {
					@Override public void run()
					{
						renderer.nativeOnTouch(x, y);
					}
				});

			}
		}

		@Override public void onVisibilityChanged(boolean visible)
		{
			super.onVisibilityChanged(visible);

			handler.removeCallbacksAndMessages(null);

			updateSensors();

			updateRain();

			if (visible) {
				// Preferences are only followed while visible; becoming visible again rereads
				// sensors and rain.
				prefs.registerOnSharedPreferenceChangeListener(this);
			} else {
				prefs.unregisterOnSharedPreferenceChangeListener(this);
			}
		}

		// Drops a random touch on the surface after a delay that shrinks as the rain amount grows
		class RainRunnable implements Runnable
		{
			public void scheduleNext()
			{
				int delay;
				// Example: rain 64 gives 10000 - 6336 = 3664 ms scaled by a factor between 0.1 and
				// 1, so about 366 to 3664 ms.
				delay = (int) ((10000 - rainAmount * 99) * (1 - Math.random()
						* 0.9));
				handler.postDelayed(this, delay);
			}

			@Override public void run()
			{
				if (rainAmount != 0) {
					renderThread.queueEvent(new Runnable() {
						@Override public void run()
						{
							int x = (int) (Math.random() * surfaceWidth);
							int y = (int) (Math.random() * surfaceHeight);

							renderer.nativeOnTouch(x, y);
							// The next drop is scheduled only by the current chain, while the
							// wallpaper or settings are still showing.
							if (rain == RainRunnable.this && (isVisible() || SettingsActivity.isResumed)) {
								scheduleNext();
							}
						}
					});

				}
			}
		}
	}
}
