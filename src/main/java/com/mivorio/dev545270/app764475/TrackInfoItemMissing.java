/*
 * Runnable that removes dialog 3 and shows a long toast; unlike TrackInfoFailure, it leaves the
 * owner's pending task, item and track-info fields untouched.
 */
package com.mivorio.dev545270.app764475;

import android.widget.Toast;

final class TrackInfoItemMissing implements Runnable {
    final Podcast30856 owner;

    TrackInfoItemMissing(Podcast30856 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
