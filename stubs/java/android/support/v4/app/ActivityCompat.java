// Stands in for the Android support library's ActivityCompat (not available here), on the framework.
package android.support.v4.app;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

public class ActivityCompat extends ContextCompat {

    protected ActivityCompat() {
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return Build.VERSION.SDK_INT >= 23 && activity.shouldShowRequestPermissionRationale(permission);
    }

    /**
     * Asks the framework on API 23 and later. Before that permissions are granted at install, so the
     * activity gets onRequestPermissionsResult with the current grants, posted like a real answer.
     */
    public static void requestPermissions(final Activity activity, final String[] permissions,
            final int requestCode) {
        if (Build.VERSION.SDK_INT >= 23) {
            activity.requestPermissions(permissions, requestCode);
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int[] results = new int[permissions.length];
                for (int i = 0; i < permissions.length; i++) {
                    results[i] = checkSelfPermission(activity, permissions[i]) == PackageManager.PERMISSION_GRANTED
                            ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                }
                activity.onRequestPermissionsResult(requestCode, permissions, results);
            }
        });
    }
}
