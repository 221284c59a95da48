/*
 * Shows the preference screen from its XML resource and keeps each ListPreference summary set to
 * the entry currently chosen. The summary of the play mode preference is refreshed on resume, and
 * other changes are tracked by a shared-preference listener registered only between onResume and
 * onPause.
 */
package com.mivorio.dev545270.app764475;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference playModePreference;

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.podcast_prefs);
    PreferencesInjector.inject(this);
    // The cast assumes the XML declares DEFAULT_PLAY_MODE as a ListPreference; it is the key
    // PodcastPreferences.getDefaultPlayMode reads.
    playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		super.onPause();
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sp != null) {
			// Unregistering here pairs with the registration in onResume, so changes are not
			// handled while the fragment is paused.
			sp.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The summary is refreshed on resume because changes made while paused reach no listener;
		// getEntry returns null when the value matches no entry, and toString would then throw.
		playModePreference.setSummary(playModePreference.getEntry().toString());
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sp != null) {
			sp.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		// findPreference returns null for a key not on this screen, and instanceof is false for
		// null, so such keys and non-list preferences are ignored.
		Preference preference = findPreference(key);
		if (preference instanceof ListPreference) {
			preference.setSummary(((ListPreference) preference).getEntry());
		}
	}
}
