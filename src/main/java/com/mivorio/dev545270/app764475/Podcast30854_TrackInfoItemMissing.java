/*
 * Closes the track info progress dialog and shows a long toast that the info is unavailable,
 * without opening the track info dialog.
 */
package com.mivorio.dev545270.app764475;

import android.widget.Toast;

final class Podcast30854_TrackInfoItemMissing implements Runnable {
	final Podcast30854 owner;
	Podcast30854_TrackInfoItemMissing(Podcast30854 screen) {
		owner = screen;
	}
	
	@Override
	public final void run() {
		// remove the track info progress dialog
		owner.removeDialog(Podcast30854.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
