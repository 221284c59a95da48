package com.mivorio.dev545270.app764475;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the analytics service, which can't be had here: every call is only logged.
 */
public final class Analytics {

  private static final String TAG = "Analytics";

  private Analytics() {
  }

  public static void startSession(final Activity activity) {
    Log.i(TAG, "session start " + activity.getClass().getSimpleName());
  }

  public static void stopSession(final Activity activity) {
    Log.i(TAG, "session stop " + activity.getClass().getSimpleName());
  }

  public static void trackScreen(final Activity activity, final String screenName) {
    Log.i(TAG, "screen " + screenName);
  }

  public static void trackEvent(final String category, final String action, final String label) {
    Log.i(TAG, "event " + category + " / " + action + " / " + label);
  }
}
