/*
 * Shows the track info dialog after a failed lookup, filling it from the audio item's title and
 * description only.
 */
package com.mivorio.dev545270.app764475;

final class Podcast30854_TrackInfoFailure implements Runnable {
	final Podcast30854 owner;
	final AudioItem item;
	Podcast30854_TrackInfoFailure(Podcast30854 screen, AudioItem audioItem) {
		owner = screen;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		
		// remove the track info progress dialog
		owner.removeDialog(Podcast30854.DIALOG_GETTING_TRACK_INFO);
		
		// The task and pending item are cleared first, as on the success path.
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;

		owner.trackInfoTitle = item.title;
		
		// Artist, album and year are blanked so the dialog shows no values from an earlier track.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// show the track info dialog
		owner.showDialog(Podcast30854.DIALOG_TRACK_INFO);
		
    	Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
