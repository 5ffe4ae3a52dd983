package com.calbera.livewallpaper;

import static com.calbera.livewallpaper.AppsServer.awaitTasks;
import static com.calbera.livewallpaper.AppsServer.finishTasks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private Settings settings;

	private Settings open(String server) {
		// Stores the activity in the field that category and clickedUrl read, so every test calls
		// this first.
		return settings = Start.openSettings(server);
	}

	private PreferenceCategory category(String key) {
		return (PreferenceCategory) settings.findPreference(key);
	}

	private String clickedUrl(Preference item) {
		// Calls the listener directly rather than clicking a view. The item must have a listener
		// that starts an ACTION_VIEW intent, and the intent's data is returned.
		item.getOnPreferenceClickListener().onPreferenceClick(item);
		Intent started = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		return started.getDataString();
	}

	@Test
	public void choosingFramesPerSecondSetsThePaintingsRate() {
		open("http://127.0.0.1:9");
		((ListPreference) settings.findPreference("preference_fps")).setValue("10");
		// The static rate changes right after the call, with no looper idle in between.
		assertEquals(10, LiveWallpaperPainting.fps);
		((ListPreference) settings.findPreference("preference_fps")).setValue("25");
		assertEquals(25, LiveWallpaperPainting.fps);
	}

	@Test
	public void rateUsOpensThisAppsMarketPage() {
		open("http://127.0.0.1:9");
		Preference rate = category("rateCategory").getPreference(0);
		assertEquals("Rate Us", rate.getTitle());
		assertNotNull(rate.getIcon());
		assertEquals("market://details?id=com.calbera.smokingskull", clickedUrl(rate));
	}

	@Test
	public void freeAppsAreListedFromTheAppsServer() throws Exception {
		try (AppsServer server = new AppsServer("stubs/icons")) {
			CountDownLatch opened = new CountDownLatch(1);
			// This holds the serial executor until the activity is built. Without it, the fetch
			// could complete and have its result applied by setup's own looper idling, and the
			// empty-list check below would mean nothing.
			AsyncTask.SERIAL_EXECUTOR.execute(() -> {
				try {
					opened.await();
				} catch (InterruptedException e) {
				}
			});
			open(server.url);
			opened.countDown();
			PreferenceCategory apps = category("freeAppsCategory");
			// The background work is done here, but nothing posted to the main looper has run yet.
			awaitTasks();
			assertEquals("items join the list on the main thread", 0, apps.getPreferenceCount());
			finishTasks();
			// Three entries come from the shipped catalogue, and clicking item 1 opens its
			// package's market page.
			assertEquals(3, apps.getPreferenceCount());
			assertNotNull(apps.getPreference(2).getIcon());
			assertEquals("Rain Sounds", apps.getPreference(1).getTitle());
			assertEquals("Relaxing rain to fall asleep", apps.getPreference(1).getSummary());
			assertEquals("market://details?id=com.example.rain", clickedUrl(apps.getPreference(1)));
		}
	}

	@Test
	public void anAppWhoseIconIsMissingIsListedWithoutOne() throws Exception {
		// Pointing the icon directory at src leaves the icons absent, so items are built with no
		// icon.
		try (AppsServer server = new AppsServer("src")) {
			open(server.url);
			PreferenceCategory apps = category("freeAppsCategory");
			finishTasks();
			assertEquals("Neon Clock", apps.getPreference(0).getTitle());
			assertNull(apps.getPreference(0).getIcon());
		}
	}

	@Test
	public void withTheServerDownTheListStaysEmptyAndTheScreenWorks() throws Exception {
		open("http://127.0.0.1:9");
		finishTasks();
		// A failed fetch adds no items, and the activity stays open with its single rate item.
		assertEquals(0, category("freeAppsCategory").getPreferenceCount());
		assertFalse(settings.isFinishing());
		assertEquals(1, category("rateCategory").getPreferenceCount());
	}
}
