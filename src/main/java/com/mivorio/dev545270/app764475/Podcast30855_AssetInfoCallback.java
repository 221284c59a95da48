package com.mivorio.dev545270.app764475;

/**
 * Fills the track info fields for one item from its media metadata and shows the dialog.
 */
final class Podcast30855$16
  implements MetadataCallback
{
  final Podcast30855 podcast;
  final AudioItem item;
  
  Podcast30855$16(Podcast30855 param, AudioItem paramAudioItem)
  {
    podcast = param;
    item = paramAudioItem;
  }
  
  @Override
  public final void onMetadata(MediaMetadata paramMediaMetadata)
  {
    podcast.removeDialog(3);
    // Cleared first so no field from a previously shown track survives.
    podcast.trackInfoTask = null;
    podcast.trackTitle = item.title;
    // With null metadata, the artist, album and year are cleared to empty strings instead of
    // keeping stale values.
    if (paramMediaMetadata != null)
    {
      podcast.trackArtist = paramMediaMetadata.artist;
      podcast.trackAlbum = paramMediaMetadata.album;
      podcast.trackYear = paramMediaMetadata.year;
    }
    else
    {
      podcast.trackArtist = "";
      podcast.trackAlbum = "";
      podcast.trackYear = "";
    }
    podcast.trackShoutcast = "";
    podcast.trackDescription = item.description;
    podcast.trackInfoScrollY = 0;
    podcast.showingTrackInfo = true;
    podcast.trackInfoItem = null;
    podcast.showDialog(2);
    Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
  }
}
