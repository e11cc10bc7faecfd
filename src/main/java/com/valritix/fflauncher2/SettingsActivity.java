package com.valritix.fflauncher2;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows SettingsFragment. A preference change that the user makes asks MainActivity to rebuild.
 */
public class SettingsActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
			// The fragment writes the preferences' default values as it is created: no change of the user's.
			getFragmentManager().executePendingTransactions();
		}
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}

	/** Also reached by the fragment that the system restores after a recreation, before its onCreate. */
	@Override
	public void onAttachFragment(Fragment fragment) {
		if (fragment instanceof SettingsFragment) ((SettingsFragment) fragment).setContext(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		setResult(RESULT_OK, new Intent().putExtra("extra_should_restart", true));
	}
}
