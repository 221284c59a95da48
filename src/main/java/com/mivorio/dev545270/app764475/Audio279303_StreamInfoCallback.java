package com.mivorio.dev545270.app764475;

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
  public final void onError(String html, int responseCode) {
    // Only codes -1 and -3 keep the returned HTML on the activity; every other error is dropped
    // silently.
    switch (responseCode) {
      case -3:
      case -1:
        activity.lastBadHtml = html;
        break;
      default:
        break;
    }
  }
}
