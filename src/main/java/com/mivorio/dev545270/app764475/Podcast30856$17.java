package com.mivorio.dev545270.app764475;

final class Podcast30856$17 implements Runnable {
    final Podcast30856 owner;
    final AudioItem item;

    Podcast30856$17(Podcast30856 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // This is the fallback when metadata could not be read: only the item's own title and
        // description are shown.
        owner.removeDialog(3);
        owner.resetTrackInfoFields();
        owner.clearTrackInfoState();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
