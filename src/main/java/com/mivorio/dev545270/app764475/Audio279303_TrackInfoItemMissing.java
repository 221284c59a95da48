/*
 * Removes one managed dialog and shows a long toast saying the track info could not be obtained;
 * no track info dialog is opened.
 */
package com.mivorio.dev545270.app764475;

import android.widget.Toast;

final class Audio279303_TrackInfoItemMissing implements Runnable {
  final Audio279303 activity;

  Audio279303_TrackInfoItemMissing(Audio279303 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
