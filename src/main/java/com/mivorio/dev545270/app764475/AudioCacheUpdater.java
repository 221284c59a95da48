package com.mivorio.dev545270.app764475;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Records a finished download (KEY, PATH) as downloaded in the cache file AUDIO_CACHE_FILENAME,
 * which is not AudioCacheService's current file, and answers SAVED or ERROR with the request's
 * extras. It is started as a foreground service, so it shows its notification at once.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.showNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.KEY");
        final String path = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.PATH");
        // Any exception below leaves the ERROR action; a missing PATH extra, for example, makes
        // new File() throw.
        Intent reply = new Intent("com.mivorio.dev545270.app764475.AudioCacheUpdater.broadcast.ERROR");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        try {
            // A registered map is updated in place, so its entries in memory stay current;
            // otherwise the file is read, or a new map is started when there is no file.
            AudioCacheMap map = AudioCacheService.findMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // Only the last path segment is kept; getFilePath() joins it with the download folder.
            map.setFileName(key, new File(path).getName());
            map.setPinned(key, true);
            // The file name and pin are set before the status, so a status listener sees a
            // complete entry.
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // Written back to the same file it came from.
            map.save(this, fileName);
            reply.setAction("com.mivorio.dev545270.app764475.AudioCacheUpdater.broadcast.SAVED");
        } catch (Exception e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
