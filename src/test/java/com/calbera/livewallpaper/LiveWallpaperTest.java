/*
 * Tests the painting that cycles through a static list of frame bitmaps. A proxied SurfaceHolder's
 * lockCanvas returns a Canvas that records the bitmap and destination of every drawBitmap call.
 * The frames and the initialized flag are static and shared across instances, so each test resets
 * them first. Timing is checked by advancing the paused main looper by whole frame periods derived
 * from the static fps.
 */
package com.calbera.livewallpaper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.calbera.smokingskull.R;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LiveWallpaperTest {
	private final List<Bitmap> drawn = new ArrayList<>();
	private final List<Rect> where = new ArrayList<>();

	/** The host's surface: its Canvas records what drawBitmap is given. */
	private final SurfaceHolder surface = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> method.getName().equals("lockCanvas") ? new Canvas() {
				@Override
				public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
					// The source must always be the whole bitmap, and since this assertion runs
					// inside the draw, a wrong src fails the test at that call. Every other holder
					// method on the proxy just returns null.
					assertEquals(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), src);
					drawn.add(bitmap);
					where.add(dst);
				}
			} : null);

	@Before
	public void unloadFrames() {
		// Both are static, so without this reset a test would see the frames and flag left behind
		// by the test before it.
		LiveWallpaperPainting.frame.clear();
		LiveWallpaperPainting.initialized = false;
	}

	private void idleFrames(int frames) {
		// Multiplying before dividing keeps precision: at 25 fps, three frames are 3 * 1000 / 25 =
		// 120 ms. The integer division rounds down when fps does not divide evenly.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(frames * 1000 / LiveWallpaperPainting.fps));
	}

	@Test
	public void theHostsEngineLoadsTheFramesAndStops() throws Exception {
		WallpaperService.Engine engine = Start.showWallpaper();
		// Fourteen frames, frame0 to frame13, each decoded in order from its own drawable
		// resource.
		assertEquals(14, LiveWallpaperPainting.frame.size());
		for (int i = 0; i < 14; i++)
			assertEquals(R.drawable.class.getField("frame" + i).getInt(null), shadowOf(LiveWallpaperPainting.frame.get(i)).getCreatedFromResId());
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		engine.onDestroy();
		// ZERO means no task is left scheduled, so destroying the engine removed the pending
		// redraw.
		assertEquals(Duration.ZERO, shadowOf(getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void eachDrawShowsTheNextFrameOverTheWholeSurfaceAndWrapsAfterTheLast() {
		LiveWallpaperPainting painting = new LiveWallpaperPainting(surface, RuntimeEnvironment.getApplication());
		painting.setSurfaceSize(480, 800);
		for (int i = 0; i < 14; i++)
			painting.doDraw();
		// The fourteen doDraw calls give fifteen draws, so one comes from setting up the painting.
		// Entry i is frame (i + 1) % 14: i = 12 is frame 13, i = 13 wraps to frame 0, and i = 14
		// is frame 1.
		assertEquals(15, drawn.size());
		for (int i = 0; i < 15; i++) {
			assertSame(LiveWallpaperPainting.frame.get((i + 1) % 14), drawn.get(i));
			assertEquals(new Rect(0, 0, 480, 800), where.get(i));
		}
	}

	@Test
	public void whileVisibleItRedrawsEachFrameTimeHiddenStopsAndVisibleResumes() {
		LiveWallpaperPainting painting = new LiveWallpaperPainting(surface, RuntimeEnvironment.getApplication());
		painting.setSurfaceSize(480, 800);
		painting.resumePainting();
		idleFrames(3);
		// One draw comes from setup, one comes right away on resume, and one comes per frame
		// period: 1 + 1 + 3 = 5.
		assertEquals(5, drawn.size());
		painting.pausePainting();
		idleFrames(10);
		// While paused no redraw stays pending, so ten periods add nothing.
		assertEquals(5, drawn.size());
		painting.resumePainting();
		idleFrames(1);
		// Resuming draws at once again and then once after the period: 5 + 1 + 1 = 7.
		assertEquals(7, drawn.size());
		painting.stopPainting();
		idleFrames(10);
		assertEquals(7, drawn.size());
	}
}
