package com.mivorio.dev545270.app764475;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/** The app's name, and the top-level screens' ids: their places in the home screen's list. */
public final class AppIds {
  private AppIds() {
  }

  /** The string resource of the app's label. */
  public static int getAppNameResId(Context context) {
    return context.getApplicationInfo().labelRes;
  }

  /** The app name from getAppNameResId(), or the label the package manager gives. */
  public static String getAppName(Context context, int resId) {
    // labelRes is 0 when the manifest gives the label as a literal string, so the package
    // manager's label is used instead.
    if (resId > 0) {
      return context.getString(resId);
    }
    return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
  }

  /** The index of a screen's class name in R.array.activity_000_screens, -1 when absent. */
  public static int getId(Context context, String className) {
    String[] screens = context.getResources().getStringArray(R.array.activity_000_screens);
    for (int i = 0; i < screens.length; i++) {
      if (screens[i].equals(className)) {
        return i;
      }
    }
    return -1;
  }

  /** The title of the screen with that id, or the app name for an unknown id. */
  public static String getName(Context context, int id) {
    String[] screens = context.getResources().getStringArray(R.array.activity_000_screens);
    PackageManager packageManager = context.getPackageManager();
    try {
      // Ids outside 0 to length-1, including the -1 from getId(), fall through to the app name.
      if (id >= 0 && id < screens.length) {
        return packageManager.getActivityInfo(new ComponentName(context, screens[id]), 0)
            .loadLabel(packageManager).toString();
      }
    } catch (PackageManager.NameNotFoundException e) {
      // The id is in range here, because only the guarded lookup can throw.
      return screens[id];
    }
    return getAppName(context, getAppNameResId(context));
  }
}
