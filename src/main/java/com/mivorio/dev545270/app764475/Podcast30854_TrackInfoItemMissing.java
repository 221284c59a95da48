package com.mivorio.dev545270.app764475;

import android.widget.Toast;

final class Podcast30854$18 implements Runnable {
	final Podcast30854 owner;
	Podcast30854$18(Podcast30854 outerInstance) {
		owner = outerInstance;
	}
	
	@Override
	public final void run() {
		// remove the track info progress dialog
		owner.removeDialog(3);
		// Only the progress dialog is closed; the track info fields stay as they were.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
