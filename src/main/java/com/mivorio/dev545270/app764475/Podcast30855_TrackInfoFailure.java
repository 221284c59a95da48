/*
 * A Runnable that shows track info for an item with only its title and description, leaving
 * artist, album, year and shoutcast text empty. It removes dialog 3, clears the pending task and
 * item, shows dialog 2 and logs an analytics event labelled as an error.
 */
package com.mivorio.dev545270.app764475;

final class Podcast30855_TrackInfoFailure
  implements Runnable
{
  final Podcast30855 owner;
  final AudioItem item;
  
  Podcast30855_TrackInfoFailure(Podcast30855 screen, AudioItem audioItem)
  {
    owner = screen;
    item = audioItem;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.trackInfoTask = null;
    owner.trackInfoItem = null;
    owner.trackTitle = item.title;
    owner.trackArtist = "";
    owner.trackAlbum = "";
    owner.trackYear = "";
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
    Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
