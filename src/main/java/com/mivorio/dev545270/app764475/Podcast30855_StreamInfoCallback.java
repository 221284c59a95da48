package com.mivorio.dev545270.app764475;

/**
 * Handles the result of a track info lookup for one item.
 */
final class Podcast30855$15
  implements ShoutcastInfoTask.ResultListener
{
  final Podcast30855 podcast;
  final AudioItem item;
  
  Podcast30855$15(Podcast30855 param, AudioItem paramAudioItem)
  {
    podcast = param;
    item = paramAudioItem;
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 record the returned text in lastBadHtml. All other codes are
    // ignored.
    if ((paramInt != -3) && (paramInt != -1)) {
      return;
    }
    podcast.lastBadHtml = paramString;
  }
  
  @Override
  public final void onResult(ShoutcastInfo paramStationInfo)
  {
    podcast.showTrackInfo(item, paramStationInfo);
  }
}
