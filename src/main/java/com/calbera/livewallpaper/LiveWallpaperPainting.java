/*
 * Plays a looping frame animation on a wallpaper surface. The frames are bitmaps named frame0 to
 * frame13, found by name among the drawables and kept in a static list that all instances share;
 * they load once, on the first setSurfaceSize. Drawing runs through a Handler rather than through
 * this Thread's run. Each doDraw locks the canvas, draws the next frame scaled to the surface,
 * posts it, and schedules itself again 1000/fps ms later while mVisible is true. resumePainting
 * starts the loop, and pausePainting and stopPainting end it.
 */
package com.calbera.livewallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

/**Class for painting in livewallpaper */
public class LiveWallpaperPainting extends Thread {

		// Frames per second, updated from settings
		public static int fps = 25;
		
		/**Array of frames*/
		static List<Bitmap> frame = new ArrayList<Bitmap>();
		/**
		 * Set after the first load, and static, so later instances skip loading the frames.
		 */
		static boolean initialized = false;
		
		/**
		 * Advanced before each draw, so the first frame drawn is index 1, not 0.
		 */
		private int fIndex = 0;
			
		private SurfaceHolder surfaceHolder;

		private int width;
		private int height;
		/**
		 * Controls only whether the next draw is scheduled; a direct doDraw call still draws one
		 * frame when it is false.
		 */
		private boolean mVisible;
		
		private Context context;
		
		/**Constructor*/
		public LiveWallpaperPainting(SurfaceHolder surfaceHolder, Context context) {
			this.surfaceHolder = surfaceHolder;
			this.context = context;
		}

		// Standard method to stop on pause
		public void pausePainting() {
			mVisible = false;
			mHandler.removeCallbacks(mDraw);
		}

		// Standard method to resume again
		public void resumePainting() {
			mVisible = true;
			doDraw();
		}

		// Standard method to stop
		public void stopPainting() {
			mVisible = false;
			mHandler.removeCallbacks(mDraw);
		}

		public void doDraw() {
			Canvas c = null;
			try {
				// lockCanvas can return null, for example before the surface is ready; nothing is
				// drawn then, but the next draw is still scheduled.
				c = surfaceHolder.lockCanvas();
				if (c != null)
					doDraw(c);
			} finally {
				if (c != null)
					try {
						surfaceHolder.unlockCanvasAndPost(c);
					} catch (Exception e) {
					}
			}
			// Reschedule the next redraw
			mHandler.removeCallbacks(mDraw);
			if (mVisible) {
				// Uses integer division: an fps of 25 gives 40 ms between frames, and 30 gives 33
				// ms.
				mHandler.postDelayed(mDraw, 1000 / fps);
			}
		}

		/**Notifies painting thread about surface size*/
		public void setSurfaceSize(int width, int height) {

			this.width = width;
			this.height = height;

			// On first init we load all the images
			if (!initialized) {
				// The frame count is fixed at 14 here, and doDraw wraps at the size of the list
				// this loop fills.
				for (int i=0; i < 14; i++) {
					int id = context.getResources().getIdentifier("frame"+i, "drawable", context.getPackageName());
					frame.add(BitmapFactory.decodeResource(context.getResources(), id));
				}
				initialized = true;
			}
			doDraw();

		}

		public void doTouchEvent(MotionEvent event) {
		}

		// Common instance for handler used for painting
		private final Handler mHandler = new Handler();

		private final Runnable mDraw = new Runnable() {
			public void run() {
				doDraw();
			}
		};
		
		private void doDraw(Canvas canvas) {
			// Do painting here
			try {
			// Width and height stay 0 until setSurfaceSize is called, so any earlier draw does
			// nothing.
			if (canvas != null && width > 0 && height > 0) {

				// Incrementing animation index
				fIndex++;
				// With 14 frames, index 13 steps to 14 and wraps back to 0.
				if (fIndex >= frame.size())
					fIndex = 0;

				// If current animation frame is not loaded yet, we load it
				if (frame.get(fIndex) == null) {

					int id = context.getResources().getIdentifier("frame" + fIndex, "drawable", context.getPackageName());
					frame.set(fIndex, BitmapFactory.decodeResource(context.getResources(), id));
				}

				Bitmap b = frame.get(fIndex);

				Rect src = new Rect(0,0,b.getWidth(),b.getHeight());

				// Here is code for resizing image for device canvas
				Rect dst = new Rect(0,0,width,height);
				canvas.drawBitmap(b, src, dst, null);
			}
			} catch (Exception e) {
				// Don't care on exceptions
			}

		}
		
		
}
