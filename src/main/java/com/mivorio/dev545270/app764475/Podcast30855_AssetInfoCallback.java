/*
 * Fills the owner screen's track-info fields for one audio item when its metadata arrives, then
 * removes dialog 3, shows dialog 2 and logs an analytics event. Title and description come from
 * the item. Artist, album and year come from the metadata, or are empty strings when it is null,
 * and the pending task and item are cleared.
 */
package com.mivorio.dev545270.app764475;

final class Podcast30855_AssetInfoCallback
  implements MetadataCallback
{
  final Podcast30855 owner;
  final AudioItem item;
  
  Podcast30855_AssetInfoCallback(Podcast30855 screen, AudioItem audioItem)
  {
    owner = screen;
    item = audioItem;
  }
  
  @Override
  public final void onMetadata(MediaMetadata metadata)
  {
    owner.removeDialog(3);
    owner.trackInfoTask = null;
    owner.trackTitle = item.title;
    if (metadata != null)
    {
      owner.trackArtist = metadata.artist;
      owner.trackAlbum = metadata.album;
      owner.trackYear = metadata.year;
    }
    else
    {
      owner.trackArtist = "";
      owner.trackAlbum = "";
      owner.trackYear = "";
    }
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.trackInfoItem = null;
    owner.showDialog(2);
    Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
  }
}
