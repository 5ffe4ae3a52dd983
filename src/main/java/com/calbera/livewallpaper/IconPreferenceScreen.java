/*
 * A Preference subclass that adds no behaviour of its own: its one constructor passes the context
 * and XML attributes to the base class, the form that preference inflation calls.
 */
package com.calbera.livewallpaper;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**Preference item with an icon, for the Rate Us and free apps lists*/
public class IconPreferenceScreen extends Preference {

	public IconPreferenceScreen(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
