package com.mivorio.dev545270.app764475;

final class Podcast30854$16 implements MetadataCallback {
	final Podcast30854 owner;
	final AudioItem item;
	Podcast30854$16(Podcast30854 outerInstance, AudioItem ai) {
		owner = outerInstance;
		item = ai;
	}
	
	@Override
	public final void onMetadata(MediaMetadata metadata) {

		// remove the track info progress dialog
		owner.removeDialog(3);
		
		owner.trackInfoTask = null;

		owner.trackInfoTitle = item.title;
		
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackItem = null;
		// show the track info dialog
		owner.showDialog(2);
		
    	Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
	}
}
