package com.mivorio.dev545270.app764475;

final class Audio279303$18 implements Runnable {
  final Audio279303 activity;
  final AudioItem item;

  Audio279303$18(Audio279303 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Audio279303.resetTrackInfo(activity);
    // Unlike the metadata path, the dialog is updated before the fields are set; only the later
    // fill brings in the item title and description.
    Audio279303.updateTrackInfoDialog(activity);
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio279303.fillTrackInfoViews(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(2);
    Analytics.trackEvent(
      "Audio",
      "Show Track Info",
      "Error (AssetFileDescriptor)"
    );
  }
}
