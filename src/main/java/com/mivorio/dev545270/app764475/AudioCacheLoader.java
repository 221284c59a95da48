package com.mivorio.dev545270.app764475;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads a cache index file for AudioCacheService, registers the map under the file's name and
 * answers LOADED, FILE_NOT_FOUND or ERROR with the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FILENAME");
        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so the receiver can match the reply by FILENAME
        // and still sees MERGE_AND_DELETE.
        reply.putExtras(intent);
        try {
            // The map is registered before LOADED is sent, so a receiver of LOADED can find it.
            AudioCacheService.registerMap(fileName, AudioCacheMap.load(this, fileName));
            reply.setAction("com.mivorio.dev545270.app764475.AudioCacheLoader.broadcast.LOADED");
        } catch (FileNotFoundException e) {
            reply.setAction("com.mivorio.dev545270.app764475.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } catch (Exception e) {
            reply.setAction("com.mivorio.dev545270.app764475.AudioCacheLoader.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
