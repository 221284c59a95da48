package com.mivorio.dev545270.app764475;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Puts the podcast settings' default values into the shared preferences before they are shown.
 */
public final class PreferencesInjector {

  private PreferencesInjector() {
  }

  public static void inject(final PreferenceFragmentCompat fragment) {
    // With readAgain false, defaults are applied only on the first call, and values already stored
    // are never overwritten.
    android.preference.PreferenceManager.setDefaultValues(fragment.getActivity(), R.xml.podcast_prefs, false);
  }
}
