package com.mivorio.dev545270.app764475;

import android.content.Context;

/**
 * One entry of the audio cache index, keyed by the item's remote URI: its download or play status,
 * the saved playback position, whether a downloaded file is kept, and that file's name.
 */
public class CacheItem {
    public enum CacheStatus {
        /**
         * A text id of 0 gives an empty display text, which list rows hide.
         */
        NONE(0),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        READY(R.string.status_ready),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        STREAMING(R.string.status_streaming);

        private final int textId;

        CacheStatus(int textId) {
            this.textId = textId;
        }

        public String getDisplayText(Context context) {
            return textId == 0 ? "" : context.getString(textId);
        }
    }

    public CacheStatus status = CacheStatus.NONE;
    public boolean pinned;
    public String fileName = "";
    public int progress = -1;

    /**
     * Each call returns a new instance, so a caller may change its fields without touching
     * another's.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
