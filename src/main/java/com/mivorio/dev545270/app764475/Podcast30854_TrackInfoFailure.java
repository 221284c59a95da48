package com.mivorio.dev545270.app764475;

final class Podcast30854$17 implements Runnable {
	final Podcast30854 owner;
	final AudioItem item;
	Podcast30854$17(Podcast30854 outerInstance, AudioItem ai) {
		owner = outerInstance;
		item = ai;
	}
	
	@Override
	public final void run() {
		
		// remove the track info progress dialog
		owner.removeDialog(3);
		
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;

		owner.trackInfoTitle = item.title;
		
		// No metadata is available in this error path, so these fields are always left empty.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// show the track info dialog
		owner.showDialog(2);
		
    	Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
