package com.mivorio.dev545270.app764475;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which can't be had here. No ads are shown: the ad layout stays
 * empty, and an interstitial is skipped, so what waits for it runs at once.
 */
public final class AdManager {

  private AdManager() {
  }

  public static void loadContentAd(final Activity activity, final LinearLayout container) {
  }

  public static void onActivityRestart() {
  }

  public static void pause(final Activity activity) {
  }

  public static void launchWithInterstitial(final Activity activity, final Runnable afterAd) {
    afterAd.run();
  }
}
