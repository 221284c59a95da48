// Stands in for the Android support library's Preference (not available here): a handle on the
// framework preference shown on screen, which it updates.
package android.support.v7.preference;

public class Preference extends android.preference.Preference {

    final android.preference.Preference shown;

    Preference(android.preference.Preference shown) {
        super(shown.getContext());
        this.shown = shown;
    }

    @Override
    public void setSummary(CharSequence summary) {
        // Only the shown preference changes.
        shown.setSummary(summary);
    }
}
