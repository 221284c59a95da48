package com.mivorio.dev545270.app764475;

/**
 * Handles the result of a track info lookup for one item.
 */
final class Podcast30855_StreamInfoCallback
  implements ShoutcastInfoTask.ResultListener
{
  final Podcast30855 owner;
  final AudioItem item;
  
  Podcast30855_StreamInfoCallback(Podcast30855 screen, AudioItem audioItem)
  {
    owner = screen;
    item = audioItem;
  }
  
  /**
   * On failure this runs before onResult, which then receives null.
   */
  @Override
  public final void onError(String streamUri, int errorCode)
  {
    // Only a missing status page or one of another format records the stream's uri in
    // lastBadHtml. All other codes are ignored.
    if ((errorCode != ShoutcastInfoTask.ERROR_FORMAT) && (errorCode != ShoutcastInfoTask.ERROR_RESPONSE)) {
      return;
    }
    owner.lastBadHtml = streamUri;
  }
  
  @Override
  public final void onResult(ShoutcastInfo result)
  {
    // info is null after a failed lookup and is passed on unchanged.
    owner.showTrackInfo(item, result);
  }
}
