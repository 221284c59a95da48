// Stands in for the Android support library's ViewCompat (not available here), on the framework.
package android.support.v4.view;

import android.view.View;

public class ViewCompat {

    protected ViewCompat() {
    }

    public static void postInvalidateOnAnimation(View view) {
        view.postInvalidateOnAnimation();
    }
}
