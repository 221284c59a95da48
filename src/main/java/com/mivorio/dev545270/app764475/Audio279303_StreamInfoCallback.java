package com.mivorio.dev545270.app764475;

/**
 * Answers a stream status request for Audio279303: a result opens the track info, and an error
 * only records the stream's URI.
 */
final class Audio279303_StreamInfoCallback implements ShoutcastInfoTask.ResultListener {
  final Audio279303 activity;
  final AudioItem item;

  Audio279303_StreamInfoCallback(Audio279303 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(ShoutcastInfo info) {
    activity.showTrackInfo(item, info);
  }

  @Override
  public final void onError(String streamUri, int responseCode) {
    // Only a missing status page or one of another format marks the stream's uri as bad; every
    // other error is dropped silently.
    switch (responseCode) {
      case ShoutcastInfoTask.ERROR_FORMAT:
      case ShoutcastInfoTask.ERROR_RESPONSE:
        activity.lastBadHtml = streamUri;
        break;
      default:
        break;
    }
  }
}
