package com.mivorio.dev545270.app764475;

/**
 * What a list adapter reads from the audio cache: the status and the saved position of an item.
 * AudioCacheService implements it.
 */
public interface AudioCacheApi {
    CacheItem.CacheStatus getStatus(String fromUri);

    int getProgress(String fromUri);

    interface StatusListener {
        /**
         * AudioCacheMap calls this only when a status really changes, and outside the map's lock.
         */
        void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
    }
}
