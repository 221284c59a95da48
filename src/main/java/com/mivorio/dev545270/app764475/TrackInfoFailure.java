/*
 * Runnable for the error path of a track-info lookup. It clears the owner's pending task and item,
 * fills the track-info fields with only the item's title and description, and swaps dialog 3 for
 * dialog 2.
 */
package com.mivorio.dev545270.app764475;

final class TrackInfoFailure implements Runnable {
    final Podcast30856 owner;
    final AudioItem item;

    TrackInfoFailure(Podcast30856 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.pendingInfoTask = null;
        owner.pendingInfoItem = null;
        owner.trackInfoTitle = item.title;
        // Empty strings overwrite values left from an earlier item.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
