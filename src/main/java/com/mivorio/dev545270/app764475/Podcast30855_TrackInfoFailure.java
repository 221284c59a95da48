package com.mivorio.dev545270.app764475;

/**
 * Fallback that shows only the item's own title and description, with all other fields left empty.
 */
final class Podcast30855$17
  implements Runnable
{
  final Podcast30855 podcast;
  final AudioItem item;
  
  Podcast30855$17(Podcast30855 param, AudioItem paramAudioItem)
  {
    podcast = param;
    item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    podcast.removeDialog(3);
    podcast.trackInfoTask = null;
    podcast.trackInfoItem = null;
    podcast.trackTitle = item.title;
    podcast.trackArtist = "";
    podcast.trackAlbum = "";
    podcast.trackYear = "";
    podcast.trackShoutcast = "";
    podcast.trackDescription = item.description;
    podcast.trackInfoScrollY = 0;
    podcast.showingTrackInfo = true;
    podcast.showDialog(2);
    Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
