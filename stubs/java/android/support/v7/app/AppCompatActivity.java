// Stands in for the Android support library's AppCompatActivity (not available here): runs on the
// framework Activity, with the framework Toolbar as action bar and the framework FragmentManager.
package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {

    public FragmentManager getSupportFragmentManager() {
        // Gives the framework FragmentManager; AppCompatActivity gives the support library's
        // FragmentManager.
        return getFragmentManager();
    }

    /** Needs a theme without a window action bar, as with the support library. */
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /** The action bar set by setSupportActionBar (or the theme's), or null when there is none. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        return actionBar == null ? null : new ActionBar(actionBar);
    }

    public void supportInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }

    /** What to keep across a configuration change; the framework hands it to the new instance. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }
}
