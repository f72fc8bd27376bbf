/*
 * Shows a settings screen built from the pref XML resource through the deprecated
 * PreferenceActivity API.
 */
package eu.ixsarex.src_speedo_demo;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings that MainActivity reads in onResume.
 */
public class PrefActivity extends PreferenceActivity {
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref);
	}
}
