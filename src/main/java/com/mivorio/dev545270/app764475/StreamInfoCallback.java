package com.mivorio.dev545270.app764475;

/**
 * Passes the result of a stream status-page lookup to the owning screen, for the item it was
 * started for.
 */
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
    public final void onError(String streamUri, int error) {
        switch (error)
        {
            // Only a missing status page or one of another format marks the stream's uri as bad; all
            // other codes are ignored.
            case ShoutcastInfoTask.ERROR_FORMAT:
            case ShoutcastInfoTask.ERROR_RESPONSE:
                // Records the stream's uri on the screen. A later failure of one of these two
                // kinds replaces it.
                owner.lastBadTrackInfoHtml = streamUri;
                break;
            default:
                break;
        }
    }
}
