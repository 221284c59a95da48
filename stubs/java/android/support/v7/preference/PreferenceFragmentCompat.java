// Stands in for the Android support library's PreferenceFragmentCompat (not available here): the
// framework PreferenceFragment, which inflates, shows and stores the preferences, with the support
// hook onCreatePreferences and lookups that return this library's Preference types.
package android.support.v7.preference;

import android.os.Bundle;

public abstract class PreferenceFragmentCompat extends android.preference.PreferenceFragment {

    /** Called from onCreate to add this fragment's preferences. */
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // rootKey is always null; the support fragment takes it from arguments.
        onCreatePreferences(savedInstanceState, null);
    }

    /** The preference with this key, as a ListPreference when it is a list; null when there is none. */
    @Override
    public Preference findPreference(CharSequence key) {
        android.preference.Preference found = key == null ? null : super.findPreference(key);
        if (found instanceof android.preference.ListPreference) {
            return new ListPreference((android.preference.ListPreference) found);
        }
        return found == null ? null : new Preference(found);
    }
}
