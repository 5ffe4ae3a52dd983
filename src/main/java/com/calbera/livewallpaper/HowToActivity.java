/*
 * Sends the user to the system screen where this app's live wallpaper can be picked. On JELLY_BEAN
 * and later it opens the platform's change-live-wallpaper screen with the wallpaper service
 * preselected. If that launch throws, or on older releases, it shows a toast naming the app and
 * opens the general live wallpaper chooser. If even the chooser cannot start, a dialog that cannot
 * be cancelled lists the manual steps. Every branch ends by finishing the activity, either right
 * after the launch or when OK is pressed.
 */
package com.calbera.livewallpaper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import com.calbera.smokingskull.R;

/**Activity for opening livewallpaper settings.
 * If you have livewallpaper preview available in Android it will be opened immediately using this preview
 * Otherwise it will start steps guide
*/

@SuppressLint("InlinedApi")
public class HowToActivity extends Activity {

	/**
	 * Holds a string resource id, not the text itself; both the toast and the dialog's last step
	 * resolve it with getString.
	 */
	protected int APP_NAME = R.string.app_name;	// Name of this app

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Try to activate wallpaper
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			try {
				// The service class is named as a string, so it must match the service's fully
				// qualified name and live in this app's package.
				ComponentName wallpaper = new ComponentName(getPackageName(), "com.calbera.livewallpaper.LiveWallpaperService");
				Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
				intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, wallpaper);
				// Request code 0 is never read, because the activity finishes straight away.
				startActivityForResult(intent, 0);			
				// Runs only when the launch above returned without throwing; a throw skips it and
				// goes to the fallback.
				finish();
			} catch (Exception e) { 
				// If exception continue to select and start
				startLiveWallpaperChooser();
			}
		} else {
			// For older versions
			startLiveWallpaperChooser();
		}
		
	}

	/**Instruction on how to setup this live wallpaper*/
	private void startLiveWallpaperChooser() {
		Resources res = this.getResources();
		try {

			// Builds toast1, then the app name in quotes with a space on each side, then toast2.
			String toast =   new StringBuilder(res.getString(R.string.howto_toast1)).append(" \"")
					.append(this.getResources().getString(APP_NAME)).append("\" ")
					.append(this.getResources().getString(R.string.howto_toast2)).toString();

			Toast t = Toast.makeText(HowToActivity.this, toast, Toast.LENGTH_LONG);
			// Centers the toast, keeps half its default x offset and moves it 200 pixels down.
			t.setGravity(Gravity.CENTER, t.getXOffset() / 2, 200);
			t.show();

			// The toast is already showing when this runs, so if the chooser cannot start, the
			// toast and the dialog both appear.
			startActivity(new Intent(
					WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER));
			finish();
		} catch (Exception e) {
			// In case of exception we'll offer user instruction in dialog
			AlertDialog.Builder dlg = new AlertDialog.Builder(HowToActivity.this);
			// Because the dialog cannot be cancelled, OK is the only way out, and OK finishes the
			// activity.
			dlg.setCancelable(false).setTitle("HOW TO SETUP").setMessage("1." +
					" On your Home screen, long press an empty space. \n\n" +
					"2. From the pop-up menu that is displayed, select " +
					"“Wallpapers”. \n\n" +
					"3. In the next screen, select " +
					"“Live Wallpapers”. \n\n" +
					"4. Scroll through the list of live wallpapers and select " +
					"“"+res.getString(APP_NAME)+"“")
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).setIcon(android.R.drawable.ic_dialog_info).show();				
		}
	}


}
