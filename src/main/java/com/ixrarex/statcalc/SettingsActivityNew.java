/*
 * Hosts SettingsFragment in android.R.id.content, the window's whole content area, so the activity
 * needs no layout file of its own.
 */
package com.ixrarex.statcalc;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the settings of SettingsFragment.
 */
public class SettingsActivityNew extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After recreation the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			// Using replace rather than add keeps at most one fragment in the content view.
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, new SettingsFragment())
					.commit();
		}
	}
}
