// Stands in for the Android support library's MenuItemCompat (not available here), on the framework.
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {

    protected MenuItemCompat() {
    }

    public static boolean expandActionView(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean collapseActionView(MenuItem item) {
        return item.collapseActionView();
    }
}
