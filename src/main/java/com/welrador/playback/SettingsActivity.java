/*
 * Shows the settings screen inflated from the ddl_settings preference XML, using the deprecated
 * PreferenceActivity call, which the annotation silences.
 */
package com.welrador.playback;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits the two stored settings that MediaUtils reads: "don't show the file browser" and the
 * download folder.
 */
public class SettingsActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.ddl_settings);
	}
}
