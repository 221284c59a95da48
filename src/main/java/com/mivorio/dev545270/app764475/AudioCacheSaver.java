package com.mivorio.dev545270.app764475;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file and answers SAVED
 * or ERROR. It is started as a foreground service, so it shows its notification at once.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service is started as a foreground service, so it must call startForeground() soon
        // after starting or the system stops it; the notification comes before any work.
        showNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    /** The notification of a service that writes a cache file in the foreground. */
    static void showNotification(final android.app.Service service) {
        // The Saver and the Updater use the same notification id, so either one replaces the
        // single notification.
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.saving_audio_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FILENAME");
        // The reply starts as ERROR and becomes SAVED only after save() returns; an unregistered
        // file name also gives ERROR.
        Intent reply = new Intent("com.mivorio.dev545270.app764475.AudioCacheSaver.broadcast.ERROR");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME goes back, not the other extras of the request.
        reply.putExtra("com.mivorio.dev545270.app764475.extra.FILENAME", fileName);
        AudioCacheMap map = AudioCacheService.findMap(fileName);
        if (map != null) {
            try {
                map.save(this, fileName);
                reply.setAction("com.mivorio.dev545270.app764475.AudioCacheSaver.broadcast.SAVED");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
