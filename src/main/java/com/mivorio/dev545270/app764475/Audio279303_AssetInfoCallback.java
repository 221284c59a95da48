/*
 * Receives metadata for an audio item and shows it in the owning activity. It removes one managed
 * dialog, clears the pending task and item, and copies the item's title and description into the
 * track info fields. It then resets the scroll, sets showingTrackInfo, opens another dialog and
 * records an analytics event.
 */
package com.mivorio.dev545270.app764475;

final class Audio279303_AssetInfoCallback implements MetadataCallback {
  final Audio279303 activity;
  final AudioItem item;

  Audio279303_AssetInfoCallback(Audio279303 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadata(MediaMetadata metadata) {
    activity.removeDialog(3);
    activity.pendingTask = null;
    activity.trackInfoTitle = item.title;
    // Null metadata leaves the artist, album and year empty.
    if (null != metadata) {
      activity.trackInfoArtist = metadata.artist;
      activity.trackInfoAlbum = metadata.album;
      activity.trackInfoYear = metadata.year;
    }
    else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.pendingTrackItem = null;
    activity.showDialog(2);
    Analytics.trackEvent(
      "Audio",
      "Show Track Info",
      "MediaMetadata"
    );
  }
}
