/*
 * Preference screen built from R.xml.settings. On creation it applies a Holo theme on HONEYCOMB
 * and later, and listens for preference changes so that the fps setting reaches
 * LiveWallpaperPainting.fps. It starts a background task that downloads a JSON list of apps from
 * the configured server and adds a "Rate Us" item. Each fetched app becomes an
 * IconPreferenceScreen, added on the UI thread, whose icon is downloaded by its own task and set
 * when it arrives. Clicking the rate item or an app item opens that package's market page.
 */
package com.calbera.livewallpaper;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.calbera.smokingskull.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class Settings  extends PreferenceActivity implements OnSharedPreferenceChangeListener {

	@SuppressLint({ "InlinedApi", "NewApi" })
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Using background
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setTheme(android.R.style.Theme_Holo_DialogWhenLarge_NoActionBar);
		}

		// Loading preferences
		addPreferencesFromResource(R.xml.settings);
		// Paired with the unregister call in onDestroy.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		// Fetching list of free apps
		new FetchAppsListTask().execute();

		// findPreference returns null if the key is missing from the settings XML, in which case
		// addPreference below would throw.
		PreferenceCategory rateCategory = (PreferenceCategory) findPreference("rateCategory");         
		IconPreferenceScreen item = new IconPreferenceScreen(getApplicationContext(), null);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Icons are set only on HONEYCOMB and later; older releases show the title alone.
			item.setIcon(R.drawable.rate);
		}
		item.setTitle("Rate Us");

		item.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The market scheme opens the store listing for this app's own package.
				String url = "market://details?id=" + Settings.this.getPackageName();
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				Settings.this.startActivity(i);

				return true;
			}
		});

		rateCategory.addPreference(item);
	}

	@Override
	protected void onRestart() {
		// Called when activity is activated again
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Updating fps setting
		LiveWallpaperPainting.fps = Integer.parseInt(getPreferenceManager().getSharedPreferences().getString("preference_fps", "25"));
	}

	/**
	 * Reads url data and returns it as a string
	 */
	private static String readUrl(String urlString) throws Exception {
	    BufferedReader reader = null;
	    try {
	        URL url = new URL(urlString);
	        // InputStreamReader without a charset decodes with the platform default.
	        reader = new BufferedReader(new InputStreamReader(url.openStream()));
	        StringBuffer buffer = new StringBuffer();
	        int read;
	        char[] chars = new char[1024];
	        // Reads in 1024-character chunks until read returns -1 at end of stream.
	        while ((read = reader.read(chars)) != -1)
	            buffer.append(chars, 0, read); 

	        return buffer.toString();
	    } finally {
	        // Closes the reader even when reading throws; the exception still goes to the caller.
	        if (reader != null)
	            reader.close();
	    }
	}
	
	/** Apps server's address, a setting */
	private String appsServer() {
		// The server base comes from the "apps_server" preference, with a built-in default when it
		// is not set.
		return PreferenceManager.getDefaultSharedPreferences(this).getString("apps_server", "http://203.0.113.10");
	}

	/** 
	 * Fetch apps list from server
	 */
	private JSONArray fetchAppsList() throws Exception {
		// Fetching information from server
		String url = appsServer() + "/api/apps.php";
		// Expects a top-level object holding an "apps" array. Each element is an object with an
		// "app" object that has title, desc, id and package.
		JSONObject jsonObj = new JSONObject(readUrl(url));
		return jsonObj.getJSONArray("apps");
	}

	/**********************************************************************
	 * 
	 * Threads
	 * 
	 */
	
	private class FetchAppsListTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object... params) {
			// Looked up once before the loop and captured as final for the UI-thread runnables
			// below.
			final PreferenceCategory freeAppsCategory = (PreferenceCategory)findPreference("freeAppsCategory");
			try {
				JSONArray appsArray = fetchAppsList();
				if (appsArray != null) {
					for (int i = 0; i < appsArray.length(); i++) {
						final IconPreferenceScreen item = new IconPreferenceScreen(getApplicationContext(), null);
						// A missing field throws JSONException, which ends the loop at the catch
						// below; items already added stay, and the rest are skipped.
						JSONObject appObject = appsArray.getJSONObject(i).getJSONObject("app");
						item.setTitle(appObject.getString("title"));
						item.setSummary(appObject.getString("desc"));
						final String id = appObject.getString("id");
						// The icon URL is built from the server base and the app id, for example
						// id "abc" gives <server>/images/abc.png.
						setImageAsync(item, appsServer() + "/images/"+id+".png");
						final String p = appObject.getString("package");
						item.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
							@Override
							public boolean onPreferenceClick(Preference preference) {
								Intent i = new Intent(Intent.ACTION_VIEW, Uri
										.parse("market://details?id=" + p));
								Settings.this.startActivity(i);
								return true;
							}
						});
	
						// The preference hierarchy is changed on the UI thread only
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								freeAppsCategory.addPreference(item);
							}
						});
					}
					
				}
			} catch (Exception e) {
				// Failures are only logged, so the category may stay empty or partly filled.
				e.printStackTrace();
			}
			return null;
		}
	}
	
	/*************************************************
	 * 
	 * Tasks
	 *
	 */
	
	/**
	 * 
	 * Called to start asyncronous drawable loading
	 * 
	 */
	public void setImageAsync(final IconPreferenceScreen item, final String imageUrl) {
		// The download runs in doInBackground, and the icon is applied in onPostExecute.
		AsyncTask<String, Integer, Drawable> at = new AsyncTask<String, Integer, Drawable>() {
			@Override
			protected void onPreExecute() {
			}
			
			@Override
			protected Drawable doInBackground(String... params) {
				return loadFromInternet(imageUrl);
			}

			@SuppressLint("NewApi") @Override
			protected void onPostExecute(Drawable d) {
				// A null result means loadFromInternet failed, so the item keeps no icon.
				if (d != null) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						item.setIcon(d);
					ListView lv = getListView();
					// The ListView has child views only for the visible rows, so child i shows
					// position getFirstVisiblePosition() + i; only the row holding this item is
					// redrawn.
					for(int i=0; i < lv.getChildCount(); i++ ) {
					   if (lv.getItemAtPosition(lv.getFirstVisiblePosition() + i).equals(item)) 
					   lv.getChildAt(i).invalidate();
					}
				}
			}
			
		};
		// Starting task.
		at.execute();
	}	
	
	private Drawable loadFromInternet(String url) {
		// try-with-resources closes the stream whether or not decoding succeeds.
		try (InputStream is = (InputStream)new URL(url).getContent()) {
			Bitmap b = BitmapFactory.decodeStream(is);
			// decodeStream returns null for data it cannot decode, and the result is wrapped
			// without a check.
			return new BitmapDrawable(getResources(), b);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}       
	    return null;
	}	
}
