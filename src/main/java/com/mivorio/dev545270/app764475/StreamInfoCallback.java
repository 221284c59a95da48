package com.mivorio.dev545270.app764475;

final class StreamInfoCallback implements ShoutcastInfoTask.ResultListener {
    final Podcast30856 owner;
    final AudioItem item;

    StreamInfoCallback(Podcast30856 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onResult(ShoutcastInfo result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int error) {
        switch (error)
        {
            // Only error codes -3 and -1 keep the returned html; all other codes are ignored.
            case -3:
            case -1:
                owner.lastBadTrackInfoHtml = html;
                break;
            default:
                break;
        }
    }
}
