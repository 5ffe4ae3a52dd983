/*
 * Hosts the animated wallpaper. Each engine owns one LiveWallpaperPainting built on the engine's
 * surface holder and passes the system callbacks on to it. A surface size change calls
 * setSurfaceSize, which loads the frames and draws. Visibility and offset changes resume or pause
 * drawing, and surface or engine destruction stops it. The engine registers itself as a
 * shared-preference listener when built and unregisters in onDestroy. Every forwarded call is
 * wrapped so that its exceptions are dropped.
 */
package com.calbera.livewallpaper;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

@SuppressWarnings("deprecation")
public class LiveWallpaperService extends WallpaperService {

	@Override
	public Engine onCreateEngine() {
		// Each call makes a separate engine and painting, for example one for the preview and one
		// for the set wallpaper; they share only the static frames and fps.
		return new LiveWallpaperEngine();
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	public class LiveWallpaperEngine extends Engine implements OnSharedPreferenceChangeListener {

        private LiveWallpaperPainting painting;
        private SharedPreferences prefs;

		/**Constructor */
		LiveWallpaperEngine()
		{
			// We construct all objects on engine creation
			SurfaceHolder surfaceHolder = getSurfaceHolder();
			// The default preference store is the same one Settings writes to, although this
			// listener does nothing with changes.
			prefs = PreferenceManager.getDefaultSharedPreferences(LiveWallpaperService.this.getApplicationContext());	
			prefs.registerOnSharedPreferenceChangeListener(this);
			painting= new LiveWallpaperPainting( surfaceHolder, getApplicationContext());
		}     

		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		}

		/**Here we initialize wallpaper - called when created*/
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			// Touch events reach doTouchEvent, which currently ignores them.
			setTouchEventsEnabled(true);
		}

		/**On Destroy*/
		@Override
		public void onDestroy() {
			super.onDestroy();
			// Undoes the registration made in the constructor, so the preference store stops
			// holding a reference to this engine.
			prefs.unregisterOnSharedPreferenceChangeListener(this);
			try {
				painting.stopPainting();
			} catch (Exception e) {}
		}


		/** Defines behavior for visibility change*/
		@Override
		public void onVisibilityChanged(boolean visible) {
			try {
				if (visible) {
					painting.resumePainting();
				} else {
					painting.pausePainting();
				}
			} catch (Exception e) {}
		}

		/** We initialize everything when surface is changed (and we know surface size) */
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			try {
        		painting.setSurfaceSize(width, height);
			} catch (Exception e) {}
		}

		/** Surface creation. Here we start drawing thread */
		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			try {
				// A Thread can be started only once; if the surface is created a second time, the
				// IllegalThreadStateException is caught and dropped here.
				painting.start();
			} catch (Exception e) {}
		}

		/** On destroying surface we notifying animation painting thread about it */
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) 
		{
			super.onSurfaceDestroyed(holder);
			boolean retry = true;
			try {
				painting.stopPainting();
				while(retry) {
					// Waits for the painting thread to end; the loop ends after the first join
					// that returns normally.
					painting.join();
					retry = false;
				}
			} catch (Exception e) {}
		}

		/** Standard method to affect offset */
		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {
			try {
				// Scrolling between home screens resumes drawing and sets the painting visible
				// again.
				painting.resumePainting();
			} catch (Exception e) {}
		}

		@Override
		/**Here we handle touch event if we want to process it */
		public void onTouchEvent(MotionEvent event) {
			super.onTouchEvent(event);
			try {
        		painting.doTouchEvent(event);
			} catch (Exception e) {}
		}
	}

}
