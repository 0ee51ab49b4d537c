/*
 * Shows the preference screen inflated from the settings XML resource; PreferenceActivity keeps
 * its values in the default shared preferences.
 */
package com.syrelix.audibleshare;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class SettingsActivity extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/*** Load Settings Screen ***/
		addPreferencesFromResource(R.xml.settings);
	}

}
