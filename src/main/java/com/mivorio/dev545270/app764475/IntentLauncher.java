package com.mivorio.dev545270.app764475;

import android.app.Activity;
import android.content.Intent;

/** Starts a screen once an interstitial is done with; handed to AdManager. */
public class IntentLauncher implements Runnable {
  private final Activity activity;
  private final Intent intent;

  /**
   * The activity stays referenced until this runnable is dropped.
   */
  public IntentLauncher(Activity activity, Intent intent) {
    this.activity = activity;
    this.intent = intent;
  }

  @Override
  public void run() {
    activity.startActivity(intent);
  }
}
