/*
 * Receives the result of a media metadata lookup for one AudioItem and copies it into the owning
 * Podcast30856's track-info fields. It then clears the pending task and item, swaps dialog 3 for
 * dialog 2 and logs an analytics event.
 */
package com.mivorio.dev545270.app764475;

final class AssetInfoCallback implements MetadataCallback {
    final Podcast30856 owner;
    final AudioItem item;

    AssetInfoCallback(Podcast30856 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(MediaMetadata metadata) {
        owner.removeDialog(3);
        owner.pendingInfoTask = null;
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year so that no
        // earlier item's values remain.
        if (metadata != null) 
        {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingInfoItem = null;
        owner.showDialog(2);
        Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
}
