/*
 * Receives the metadata result for an audio item, copies the item's title and description and the
 * metadata's artist, album and year into the owning screen, then replaces the progress dialog with
 * the track info dialog.
 */
package com.mivorio.dev545270.app764475;

final class Podcast30854_AssetInfoCallback implements MetadataCallback {
	final Podcast30854 owner;
	final AudioItem item;
	Podcast30854_AssetInfoCallback(Podcast30854 screen, AudioItem audioItem) {
		owner = screen;
		item = audioItem;
	}
	
	@Override
	public final void onMetadata(MediaMetadata metadata) {

		// remove the track info progress dialog
		owner.removeDialog(Podcast30854.DIALOG_GETTING_TRACK_INFO);
		
		owner.trackInfoTask = null;

		owner.trackInfoTitle = item.title;
		
		// A null result still opens the dialog, with artist, album and year blanked so no earlier
		// track's values remain.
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
		owner.showDialog(Podcast30854.DIALOG_TRACK_INFO);
		
    	Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
	}
}
