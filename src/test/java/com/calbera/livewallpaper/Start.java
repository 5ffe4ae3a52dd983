/*
 * A JUnit-run driver that plays the host for the app's three entry points; the other tests reuse
 * its helpers. It launches the how-to activity from the launcher intent. It binds the wallpaper
 * service and brings its engine to a visible 480x800 surface. It opens Settings pointed at an apps
 * server. Its one test runs all three against a local server and prints the started intent, the
 * frame count and the preference tree instead of asserting.
 */
package com.calbera.livewallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: does the host's part for the app's three entry points and prints what the app did. Not a test. */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/** Starts HowToActivity as the home screen does. */
	static HowToActivity launchHowTo() {
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup() takes the activity through create, start and resume, so anything it starts or
		// shows there can be seen on return.
		return Robolectric.buildActivity(HowToActivity.class, home).setup().get();
	}

	/** Binds the service and drives its engine as the wallpaper host does, up to a visible surface. */
	static WallpaperService.Engine showWallpaper() {
		// The engine callbacks run in the order a host uses: engine created, surface created,
		// surface sized, then made visible.
		WallpaperService.Engine engine = Robolectric.setupService(LiveWallpaperService.class).onCreateEngine();
		SurfaceHolder holder = engine.getSurfaceHolder();
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
		engine.onVisibilityChanged(true);
		return engine;
	}

	/** Opens Settings, pointed at the apps server at url. */
	static Settings openSettings(String url) {
		// commit writes synchronously, so the URL is stored before Settings is built.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("apps_server", url).commit();
		return Robolectric.buildActivity(Settings.class).setup().get();
	}

	@Test
	public void start() throws Exception {
		HowToActivity howTo = launchHowTo();
		Intent preview = shadowOf(howTo).getNextStartedActivity();
		System.out.println("HowToActivity started " + preview + " " + preview.getExtras() + ", finishing: " + howTo.isFinishing());

		showWallpaper();
		System.out.println("LiveWallpaperService's engine loaded " + LiveWallpaperPainting.frame.size() + " frames");

		try (AppsServer server = new AppsServer("stubs/icons")) {
			Settings settings = openSettings(server.url);
			// Waits for the apps fetch and applies its posted results, so the printed tree
			// includes the apps.
			AppsServer.finishTasks();
			System.out.println("Settings, its apps from " + server.url + ":");
			print(settings.getPreferenceScreen(), "  ");
		}
	}

	/**
	 * Prints each preference on one line with its summary and an icon marker. It recurses into
	 * groups with two more spaces of indent, so categories show their items nested under them.
	 */
	private static void print(PreferenceGroup group, String indent) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference p = group.getPreference(i);
			System.out.println(indent + p.getTitle() + (p.getSummary() == null ? "" : " - " + p.getSummary())
					+ (p.getIcon() == null ? "" : " [icon]"));
			if (p instanceof PreferenceGroup)
				print((PreferenceGroup) p, indent + "  ");
		}
	}
}
