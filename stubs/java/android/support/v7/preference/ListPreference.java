// Stands in for the Android support library's ListPreference (not available here): a handle on the
// framework list preference shown on screen.
package android.support.v7.preference;

public class ListPreference extends Preference {

    ListPreference(android.preference.ListPreference shown) {
        super(shown);
    }

    /** The entry shown for the stored value, or null when the value matches no entry. */
    public CharSequence getEntry() {
        return ((android.preference.ListPreference) shown).getEntry();
    }
}
