/*
 * Robolectric tests of the launcher entry activity under three host setups. With the live
 * wallpaper preview available, it starts that preview for this app's service and finishes. With
 * only the chooser, it shows a toast hint, opens the chooser and finishes. With neither, it shows
 * a setup dialog and finishes only after the positive button is pressed.
 */
package com.calbera.livewallpaper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HowToActivityTest {

	@Test
	public void opensTheLiveWallpaperPreviewOfThisService() throws Exception {
		HowToActivity activity = Start.launchHowTo();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, started.getAction());
		ComponentName service = started.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT);
		// The component's package is the application id, com.calbera.smokingskull, which differs
		// from the Java package of the service class.
		assertEquals(new ComponentName("com.calbera.smokingskull", LiveWallpaperService.class.getName()), service);
		// getServiceInfo throws NameNotFoundException for an undeclared component, which fails the
		// test.
		activity.getPackageManager().getServiceInfo(service, 0); // a service of the app's manifest
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withoutPreviewGuidesTheUserThroughTheChooserOrTheDialog() {
		// With activity checks on, starting an intent that nothing resolves throws, so the preview
		// is unavailable here and the activity has to fall back.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ResolveInfo chooser = new ResolveInfo();
		chooser.activityInfo = new ActivityInfo();
		chooser.activityInfo.packageName = "android";
		chooser.activityInfo.name = "LiveWallpaperChooser";
		Intent chooserIntent = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(chooserIntent, chooser);

		HowToActivity activity = Start.launchHowTo();
		assertEquals("To set up, choose \"Skull Wallpaper\" in the list of live wallpapers.", ShadowToast.getTextOfLatestToast());
		assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
		assertTrue(activity.isFinishing());

		// With the chooser removed, neither intent resolves, and that selects the dialog path.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeResolveInfosForIntent(chooserIntent, "android");
		activity = Start.launchHowTo();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("HOW TO SETUP", shadowOf(dialog).getTitle());
		assertTrue(shadowOf(dialog).getMessage().toString().endsWith("“Skull Wallpaper“"));
		assertFalse(activity.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The button's click is delivered through the main looper, so the looper is idled before
		// checking that the activity is finishing.
		shadowOf(getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
