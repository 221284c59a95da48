/*
 * Fallback for when an item's details cannot be read. It fills the activity's track info fields
 * with the item's title and description and empty metadata, then shows the same dialog as the
 * success path. The analytics label marks the error.
 */
package com.mivorio.dev545270.app764475;

final class Audio279303_TrackInfoFailure implements Runnable {
  final Audio279303 activity;
  final AudioItem item;

  Audio279303_TrackInfoFailure(Audio279303 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.pendingTask = null;
    activity.pendingTrackItem = null;
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
    Analytics.trackEvent(
      "Audio",
      "Show Track Info",
      "Error (AssetFileDescriptor)"
    );
  }
}
