/*
 * Keeps an in-memory map from source URIs to cached audio files and coordinates separate
 * downloader, saver, loader and updater services through local broadcasts. Requests arrive as
 * start-command actions or as direct calls on the bound service. startDownload marks a URI
 * pending, raises activeDownloads and goes foreground; the downloader and updater receivers later
 * clear the pending entry, lower the count and, at zero, save if changed and leave the foreground.
 * The current map belongs to the cache file named by currentFile: switching files saves the old
 * map through the saver and then reuses or loads the new one. Maps for each file name sit in a
 * static registry that all instances share, and lastChangeTime against lastSaveTime decides
 * whether a save is needed.
 */
package com.mivorio.dev545270.app764475;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi for bound clients (onBind wraps the instance in a ServiceBinder) and
 * also accepts the same operations as start-command actions.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Name of the cache file the in-memory map belongs to; empty means no file yet, and
     * setCurrentFile then merges the in-memory entries into the first file chosen.
     */
    private String currentFile = "";
    /**
     * Each saver receiver branch starts a load of this name once the running save ends, whether it
     * was saved, cancelled or failed; startLoad and a matching LOADED broadcast both clear it.
     */
    private String queuedFile = "";

    /**
     * Static, so it is shared by every service instance and outlives onDestroy. It stays null
     * until the first registerMap call, which is why findMap checks for null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Turns a map's delete result into a DELETED or ERROR broadcast; it is attached to every map
     * the service adopts (at creation, in switchFile and in the merge after a preload), so results
     * reach clients whichever map is current.
     */
    private AudioCacheMap.FileDeleteListener mapDeleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onDeleteResult(String fromUri, String path, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, path);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    //current cache of urls to cached files in memory
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);
    /**
     * Each status change first stamps lastChangeTime, which makes hasChanges true until the next
     * SAVED broadcast, then notifies local receivers and finally the optional statusListener.
     */
    private AudioCacheApi.StatusListener mapStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(final String fromUri, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fromUri, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    };
    /**
     * Name of the cache file a save is running for; startSaver drops a second save of the same
     * name until a SAVED, CANCELLED or ERROR broadcast for it clears this.
     */
    private String savingFile;
    /**
     * Name of the cache file a load is running for; startLoad will not start the same name twice,
     * and the loader receiver clears it on a matching result.
     */
    private String loadingFile;
    /**
     * URIs this service started or saw a DOWNLOADING broadcast for. It is set back to null
     * whenever it empties, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads keeping the service in the foreground; each decrement is clamped at
     * zero, and reaching zero triggers saveIfChanged and stopForeground(true).
     */
    private int activeDownloads;
    /**
     * Both times are wall-clock milliseconds and start at zero, so nothing counts as changed until
     * the first status change, merge or load.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    private AudioCacheApi.StatusListener statusListener;

    /**
     * Handles the five downloader broadcasts; the action strings differ, so a single intent enters
     * at most one of the branches below.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            final String cacheFileName = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.AUDIO_CACHE_FILENAME");
            // Events for a file other than the current one are still handled when the in-memory
            // map already has an entry for the URI, and a cancel or error when this service
            // still waits on the download. A null or mismatched filename counts as "not current".
            final boolean updateInCurrentCache = cacheFileName != null && cacheFileName.equals(currentFile);

            // A DOWNLOADING event marks the URI pending so the later DOWNLOADED, CANCELLED or
            // ERROR event for it is recognised and counted.
            if ("com.mivorio.dev545270.app764475.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FROM_URI");
                // Events with a null or empty URI are ignored in every branch.
                if (fromUri != null && fromUri.length() > 0) {
                    if (updateInCurrentCache || cacheMap.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);

                        markPending(fromUri);

                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.mivorio.dev545270.app764475.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean decrementCount = false;
                    if (updateInCurrentCache || cacheMap.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.TO_PATH");
                        // A finished download is pinned in the map; deleteCachedFile is what
                        // unpins it again.
                        cacheMap.setPinned(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        //If auto-play, send the pending intent for the downloaded item
                        final boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev545270.app764475.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev545270.app764475.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    //Not handled
                                }
                            }
                        }

                        // Worked out before the URI is removed from pendingDownloads, because
                        // isPending would return false afterwards and the count would never drop.
                        decrementCount = updateInCurrentCache || isPending(fromUri);

                        // Removing the URI and nulling an empty set keeps the null-means-none rule
                        // that isPending relies on.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Example: two downloads started leave the count at 2; the first
                        // DOWNLOADED drops it to 1 and the notification stays, the second drops it
                        // to 0, saves if changed and removes the foreground notification.
                        if (decrementCount) {
                            //Cancel service notification
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the branch above handled the URI because the current map
                    // holds it, so a download tagged with another cache file is always written
                    // into that file through the updater.
                    if (!updateInCurrentCache) {
                        //The download belongs to another cache file, so let the
                        //updater service record it in that file
                        final String audioCacheFileName = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.AUDIO_CACHE_FILENAME");
                        if (audioCacheFileName != null && audioCacheFileName.length() > 0) {
                            final String toPath = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.TO_PATH");
                            if (fromUri != null && fromUri.length() > 0) {
                                if (toPath != null && toPath.length() > 0) {
                                    Intent updaterIntent = new Intent("com.mivorio.dev545270.app764475.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                            AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

                                    if (intent != null) {
                                        //Copy extras allowing intent to be passed on to caller
                                        updaterIntent.putExtras(intent.getExtras());
                                    }
                                    updaterIntent.putExtra("com.mivorio.dev545270.app764475.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                                    updaterIntent.putExtra("com.mivorio.dev545270.app764475.extra.KEY", fromUri);
                                    updaterIntent.putExtra("com.mivorio.dev545270.app764475.extra.PATH", toPath);

                                    // startForegroundService is used because, from Android O, a
                                    // service started this way must call startForeground promptly,
                                    // which the updater service is expected to do.
                                    android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                }
                            }
                        }
                    }
                }
            }
            // Progress only refreshes the notification; the map's own progress value is not
            // touched here.
            if ("com.mivorio.dev545270.app764475.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (updateInCurrentCache || cacheMap.hasItem(fromUri)) {
                        final long bytes = intent.getLongExtra("com.mivorio.dev545270.app764475.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.mivorio.dev545270.app764475.extra.TOTAL_BYTES", 0);
                        final String toPath = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.TO_PATH");
                        String filename = "";
                        // Keeps only the last path segment for display, trying a forward slash
                        // first and a backslash second; for example "/x/y/a.mp3" becomes "a.mp3",
                        // and a path with no separator is shown whole.
                        if (toPath != null) {
                            filename = toPath;
                            int slash = filename.lastIndexOf('/');
                            if (slash < 0) {
                                slash = filename.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                filename = filename.substring(slash + 1);
                            }
                        }

                        // Both byte counts are narrowed to int because setProgress takes ints; the
                        // indeterminate flag is false, so the bar shows bytes out of totalBytes.
                        final Notification notification = buildNotification()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int) bytes, false)
                                .build();
                        // Uses the same id as startForeground, so each update replaces the
                        // foreground notification rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }

            }
            if ("com.mivorio.dev545270.app764475.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Unlike DOWNLOADING and DOWNLOADED, a pending URI alone is enough here, so a
                    // download started before a file switch still releases its count.
                    if (updateInCurrentCache || cacheMap.hasItem(fromUri) || isPending(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

                        boolean decrementCount = updateInCurrentCache || isPending(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (decrementCount) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.mivorio.dev545270.app764475.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (updateInCurrentCache || cacheMap.hasItem(fromUri) || isPending(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

                        // With a message the error broadcast carries the URI; otherwise a generic
                        // error broadcast without the URI is sent.
                        final String errMsg = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.ERROR_MESSAGE");
                        if (errMsg != null && errMsg.length() > 0) {
                            broadcastErrorMessage(fromUri, errMsg);
                        } else {
                            broadcastError();
                        }

                        boolean decrementCount = updateInCurrentCache || isPending(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (decrementCount) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each branch acts only when the file name matches savingFile and then clears it, so a result
     * for a stale save changes nothing and the next save of that name can start.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev545270.app764475.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // lastSaveTime is stamped only on SAVED, so after a cancel or error hasChanges
                    // stays true and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFile = "";

                    //Start loading the queued file if specified
                    if (queuedFile != null && queuedFile.length() > 0) {
                        // startLoad already clears queuedFile when it starts that name; the clear
                        // below also covers the case where startLoad skipped it because the same
                        // name was already loading.
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
                return;
            }
            if ("com.mivorio.dev545270.app764475.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";

                    //Start loading the queued file if specified
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
                return;
            }
            if ("com.mivorio.dev545270.app764475.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";

                    //Start loading the queued file if specified
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
                return;
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * With a live instance the save runs directly; otherwise the service is started with
     * SAVE_CACHE and ONLY_IF_CHANGED and no FILENAME, so onStartCommand falls back to currentFile.
     * A null context does nothing.
     */
    static void saveCache(Context context, AudioCacheService service) {

        if (context != null) {
            if (service != null) {
                service.saveIfChanged();
            } else {
                Intent intent = new Intent("com.mivorio.dev545270.app764475.AudioCache.action.SAVE_CACHE", null,
                        context.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev545270.app764475.extra.ONLY_IF_CHANGED", true);
                context.startService(intent);
            }
        }
    }

    /**
     * Handles loader results in two modes: MERGE_AND_DELETE, used by preload, folds another file
     * into the current cache; without it, a finished load becomes the current map when it is still
     * the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev545270.app764475.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev545270.app764475.extra.MERGE_AND_DELETE", false)) {
                        boolean notify = false;
                        // Merge mode takes the map registered under the preloaded name, adds the
                        // current in-memory entries to it, makes it the current map under
                        // currentFile, then deletes the source file and drops its registry entry,
                        // so its entries now live only in the current cache.
                        if (fileName.length() > 0 && !fileName.equals(currentFile)) {
                            AudioCacheMap loadedMap = findMap(fileName);
                            if (loadedMap != null) {
                                loadedMap.deleteListener = mapDeleteListener;
                                loadedMap.statusListener = mapStatusListener;
                                if (loadedMap != AudioCacheService.this.cacheMap) {
                                    if (AudioCacheService.this.cacheMap != null) {
                                        //Copy in-memory entries to the loaded cache map
                                        loadedMap.mergeFrom(AudioCacheService.this.cacheMap);
                                    }
                                }
                                AudioCacheService.this.cacheMap = loadedMap;
                                // registerMap ignores an empty name, so with no current file the
                                // merged map is used in memory but is not registered.
                                registerMap(currentFile, AudioCacheService.this.cacheMap);
                                //Delete the file
                                File file = getFileStreamPath(fileName);
                                final String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The delete result is ignored; the not-found mark below keeps
                                    // preload from trying this file again either way.
                                    new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    }).execute(filePath);
                                }

                                //Mark the not-found flag for this file so that
                                //future attempts by this class to load a non-existent
                                //file can be ignored
                                markNotFound(AudioCacheService.this, fileName);
                                // cacheMaps cannot be null here, since findMap returned a map from
                                // it.
                                cacheMaps.remove(fileName);

                                notify = true;
                            }
                        }
                        if (notify) {
                            // Stamping a change makes hasChanges true, so the merged entries are
                            // written to the current file on the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                        return;
                    }

                    // A load result for a name that is no longer current is ignored. switchFile
                    // with preserve set adopts the registered map and, when it differs from the
                    // current one, merges in entries added while the load ran.
                    if (fileName.equals(currentFile)) {
                        switchFile(fileName, true);

                        //If the newly loaded file is the queued file then remove
                        //the queued file pointer
                        if (fileName.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFile = "";
                    }
                }
                return;
            }
            if ("com.mivorio.dev545270.app764475.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
                return;
            }
            if ("com.mivorio.dev545270.app764475.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FILENAME");
                // In merge mode a missing file is recorded with markNotFound whatever loadingFile
                // is, and no error is broadcast.
                if (intent.getBooleanExtra("com.mivorio.dev545270.app764475.extra.MERGE_AND_DELETE", false)) {
                    //Store the not found flag so that preloading skips this file from now on
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
                return;
            }
            if ("com.mivorio.dev545270.app764475.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FILENAME");
                if (intent.getBooleanExtra("com.mivorio.dev545270.app764475.extra.MERGE_AND_DELETE", false)) {
                    //Errors while merging are not reported
                    return;
                }
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles results from the updater service, which records downloads that belong to a cache
     * file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev545270.app764475.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String toPath = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.PATH");

                    final boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev545270.app764475.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev545270.app764475.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                //Not handled
                            }
                        }
                    }

                    // For a URI the current map does not hold, the DOWNLOADED branch left it
                    // pending, so the count is dropped here, once the updater has written the item
                    // into its file. isPending guarantees pendingDownloads is non-null at this
                    // point.
                    if (isPending(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }

                        //Broadcast the downloaded event now the cache file has the updated item
                        broadcastDownloaded(key, toPath);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A key this service was not tracking still gets a DOWNLOADED broadcast,
                        // without touching the count.
                        broadcastDownloaded(key, toPath);
                    }
                }
                return;
            }
            if ("com.mivorio.dev545270.app764475.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Cancel and error results from the updater only release the count for a
                    // tracked key; neither broadcasts anything.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev545270.app764475.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Writes the current map to currentFile only when a change is newer than the last completed
     * save; startSaver ignores an empty name, so this does nothing before a file is set.
     */
    private void saveIfChanged(){
        if (hasChanges()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Stores the flag as "notfound_" plus the file name in the private "AudioCacheService"
     * preferences, for example "notfound_a.cache"; apply writes it to disk in the background.
     * preload reads the same key.
     */
    private static void markNotFound(Context context, final String fileName) {
        //Store the not found flag so that preloading skips this file from now on
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + fileName, true);
                    edit.apply();
                }
            }
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O; the channel id "audio_cache" must match
        // the one buildNotification uses. The channel is low importance, hidden on the lock
        // screen, and shows no badge, lights or vibration.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A null or shared EMPTY_MAP is replaced by a fresh map that carries this service's delete
        // listener.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
        }
        // Attached here because cacheMap's field initialiser runs before mapStatusListener is
        // assigned, so the listener could not be passed in at that point.
        cacheMap.statusListener = mapStatusListener;

        // All four receivers register with LocalBroadcastManager, so they only receive broadcasts
        // sent inside this process; the null checks make each registration happen once.
        if (downloaderReceiver == null) {
            //Listen for downloader events
            IntentFilter filter = new IntentFilter("com.mivorio.dev545270.app764475.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev545270.app764475.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev545270.app764475.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev545270.app764475.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev545270.app764475.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            //Listen for saver events
            IntentFilter filter = new IntentFilter("com.mivorio.dev545270.app764475.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev545270.app764475.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev545270.app764475.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            //Listen for loader events
            IntentFilter filter = new IntentFilter("com.mivorio.dev545270.app764475.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev545270.app764475.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev545270.app764475.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev545270.app764475.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            //Listen for updater events
            IntentFilter filter = new IntentFilter("com.mivorio.dev545270.app764475.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev545270.app764475.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev545270.app764475.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first so no broadcast handler runs during teardown. The map is
     * then saved, and its listeners are detached because it may stay reachable through the static
     * registry after this instance is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        //Save on destruction
        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Every action returns START_NOT_STICKY, so the system does not recreate the service with a
     * null intent after killing it; START and SET_ITEM only start the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev545270.app764475.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }

        // Without ONLY_IF_CHANGED the save runs unconditionally. startSaver still skips an empty
        // name and a name that is already being saved.
        if (action.equals("com.mivorio.dev545270.app764475.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
                //Use the current filename if none specified
                fileName = currentFile;
            }

            if (!intent.getBooleanExtra("com.mivorio.dev545270.app764475.extra.ONLY_IF_CHANGED",false) || hasChanges()){
                saveToFile(fileName);
            }
            return START_NOT_STICKY;
        }

        // Only starts the loader and does not change currentFile; the loader receiver adopts the
        // result only if the name is the current file by then.
        if (action.equals("com.mivorio.dev545270.app764475.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
                //Use the current filename if none specified
                fileName = currentFile;
            }

            startLoad(fileName);
            return START_NOT_STICKY;
        }

        if (action.equals("com.mivorio.dev545270.app764475.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        }

        // Unlike enqueueDownload, this path passes on the OVERWRITE flag and the caller's autoplay
        // PendingIntent.
        if (action.equals("com.mivorio.dev545270.app764475.AudioCache.action.DOWNLOAD")) {
            //Download the item
            String fromUri = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev545270.app764475.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev545270.app764475.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev545270.app764475.extra.AUTOPLAY_INTENT");

            startDownload(fromUri, overwrite, autoPlay, autoPlayIntent);
            return START_NOT_STICKY;
        }

        if (action.equals("com.mivorio.dev545270.app764475.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev545270.app764475.extra.FROM_URI");
            deleteCachedFile(fromUri);
            return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }

    private void saveToFile(String toFile){
        startSaver(toFile, cacheMap);
    }

    /**
     * Example: a change at 1000 and a save completed at 1500 gives false; another change at 2000
     * gives true until the next SAVED.
     */
    private boolean hasChanges(){
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The builder is created once and shared, so each caller overwrites the fields it needs, such
     * as the content text, before calling build.
     */
    private NotificationCompat.Builder buildNotification() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * A null map removes the entry and an empty name is ignored; the registry is created lazily on
     * first use.
     */
    public static void registerMap(final String fileName, final AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, when the registry does not exist yet, or when nothing
     * is registered under the name.
     */
    public static AudioCacheMap findMap(final String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(fileName);
            }
        }
        return null;
    }

    /**
     * The saver intent carries only the file name, so the map is registered under that name first,
     * which is where findMap finds it. savingFile is set before the service starts so a second
     * request for the same name is dropped rather than queued.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null) {
            if (!fileName.equals(savingFile)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);

                registerMap(fileName, map);


                intent.putExtra("com.mivorio.dev545270.app764475.extra.FILENAME", fileName);
                savingFile = fileName;

                android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, intent);
            }
        }
    }

    /**
     * If the cache for the file is already in memory use it (merging the current
     * entries into it when preserve is set), otherwise start a loader to load
     * it asynchronously.
     */
    private void switchFile(String fileName, boolean preserve) {
        // When no map is registered for the name, a new empty map becomes current, is registered
        // under the name and a load is started; otherwise the registered map is adopted. Either
        // way currentFile changes at the end, and the old map stays registered under its old name.
        AudioCacheMap fileMap = findMap(fileName);
        if (fileMap == null) {
            AudioCacheService.this.cacheMap = new AudioCacheMap(mapDeleteListener);
            AudioCacheService.this.cacheMap.statusListener = mapStatusListener;
            registerMap(fileName, AudioCacheService.this.cacheMap);
            startLoad(fileName);
        } else {
            fileMap.deleteListener = mapDeleteListener;
            fileMap.statusListener = mapStatusListener;
            if (preserve) {
                if (fileMap != AudioCacheService.this.cacheMap) {
                    if (AudioCacheService.this.cacheMap != null) {
                        //Copy in-memory entries to the loaded cache map
                        fileMap.mergeFrom(AudioCacheService.this.cacheMap);
                    }
                }
            }
            AudioCacheService.this.cacheMap = fileMap;
        }

        currentFile = fileName;
    }

    /**
     * Switches to the cache stored in the given file, saving the current
     * cache to disk first if there is one
     *
     * @param name Cache file name
     */
    public final void setCurrentFile(String name) {
        // An empty name is ignored. With no current file the in-memory entries are kept by merging
        // them into the new file's map. Otherwise, for example going from "a" to "b", the map is
        // registered and saved under "a" and then "b" is switched to without merging.
        if (name.length() > 0) {

            // When there is no map at all, as after onDestroy, the code goes straight to
            // switchFile.
            if (cacheMap != null) {
                //No work to do if file already specified
                if (name.equals(currentFile)) {
                    return;
                }

                //No current file: keep the in-memory entries in the new cache
                if (currentFile == null || currentFile.length() <= 0) {
                    switchFile(name, true);
                    return;
                }

                //Save the current cache to disk
                registerMap(currentFile, cacheMap);
                saveToFile(currentFile);
            }

            switchFile(name, false);
        }
    }

    /**
     * Skips names flagged by markNotFound and the current file; otherwise it starts the loader in
     * merge mode, so on LOADED the file's entries are merged into the current cache and the file
     * is deleted.
     */
    final public void preload(String name) {
        if (name.length() > 0) {
            boolean fileNotFound = false;
            if (name.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    fileNotFound = prefs.getBoolean("notfound_" + name, false);
                }
            }
            if (fileNotFound == false) {
                if (!name.equals(currentFile)) {
                    Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                    intent.putExtra("com.mivorio.dev545270.app764475.extra.FILENAME", name);
                    intent.putExtra("com.mivorio.dev545270.app764475.extra.MERGE_AND_DELETE", true);

                    startService(intent);
                }
            }
        }
    }

    /**
     * The set is created on first use; adding a URI that is already there has no effect.
     */
    private void markPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }


    /**
     * loadingFile is set before the loader starts, so a repeat request for the same name is
     * skipped until the loader receiver clears it.
     */
    final void startLoad(String fileName) {
        if (fileName != null && fileName.length() > 0 &&
                !fileName.equals(loadingFile)) {
            //Service to load the file
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev545270.app764475.extra.FILENAME", fileName);
            loadingFile = fileName;
            startService(intent);
            //queued file is now being loaded
            if (fileName.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * False for a null URI or when nothing is pending, so callers need no null checks.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }


    /**
     * Attempts to cancel a running download for a file
     *
     * @param fromUri Source to download
     */
    final public void cancelDownload(String fromUri) {
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                CacheItem.CacheStatus status = cacheMap.getStatus(fromUri);
                if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                    Intent intent = new Intent("com.mivorio.dev545270.app764475.FileDownloader.action.CANCEL", null,
                            getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.mivorio.dev545270.app764475.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev545270.app764475.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.mivorio.dev545270.app764475.extra.AUDIO_CACHE_FILENAME", currentFile);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Attempts to download a file asynchronously, skipping it if already cached
     *
     * @param fromUri  The URI to download from
     * @param autoPlay True to start playing as soon as download completed
     * @return True if able to start download, or false
     */
    final public boolean enqueueDownload(final String fromUri, final boolean autoPlay) {
        // No overwrite and no PendingIntent, so even with autoPlay true the DOWNLOADED handler has
        // nothing to send.
        return startDownload(fromUri, false, autoPlay, null);
    }

    //When overwriteExisting is false an already cached file is not downloaded again
    final public boolean startDownload(final String fromUri,
                                       final boolean overwriteExisting, final boolean autoPlay, final PendingIntent autoPlayIntent) {
        //Return if already pending
        if (isPending(fromUri)) {
            // Returns before any notification or status work, so a repeated request for a download
            // in progress is a no-op that still reports success.
            return true;
        }

        //Start service notification when download first requested
        final Notification notification = buildNotification()
                .setContentText("")
                .build();

        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // A cached item whose file still exists is set to READY and announced with
                // ALREADY_IN_CACHE; if the file has gone, the code falls through to a fresh
                // download into a newly allocated name.
                if (!overwriteExisting && cacheMap.isCached(fromUri)) {
                    String toPath = cacheMap.getFilePath(fromUri);
                    File existing = new File(toPath);
                    if (existing.exists()) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        Intent intent = new Intent("com.mivorio.dev545270.app764475.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.mivorio.dev545270.app764475.extra.FROM_URI", fromUri);
                        intent.putExtra("com.mivorio.dev545270.app764475.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(intent);
                        return true;
                    }
                }

                // Without external storage nothing is changed and false is returned.
                if (StorageUtils.isExternalStorageAvailable()) {

                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

                    //Make sure the cache folder exists
                    File folder = new File(cacheMap.getDirectory());
                    // mkdirs has no effect when the folder already exists, and its result is not
                    // checked.
                    folder.mkdirs();

                    //Keep track of the filename
                    String filename = cacheMap.allocateFileName(fromUri);
                    cacheMap.setFileName(fromUri, filename);

                    //Launch downloader service
                    Intent downloaderIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                    downloaderIntent.putExtra("com.mivorio.dev545270.app764475.extra.FROM_URI", fromUri);
                    downloaderIntent.putExtra("com.mivorio.dev545270.app764475.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                    downloaderIntent.putExtra("com.mivorio.dev545270.app764475.extra.ACCEPT_HEADER", "audio/*");
                    downloaderIntent.putExtra("com.mivorio.dev545270.app764475.extra.AUTOPLAY", autoPlay);
                    // The downloader echoes this name back in its broadcasts; if the current file
                    // has changed by then, FileDownloaderReceiver hands the result to the updater
                    // for the file named here.
                    downloaderIntent.putExtra("com.mivorio.dev545270.app764475.extra.AUDIO_CACHE_FILENAME", currentFile);
                    downloaderIntent.putExtra("com.mivorio.dev545270.app764475.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoPlayIntent != null) {
                        downloaderIntent.putExtra("com.mivorio.dev545270.app764475.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    }
                    // Always false here, whatever overwriteExisting was. That flag only
                    // controls the already-cached check above.
                    downloaderIntent.putExtra("com.mivorio.dev545270.app764475.extra.OVERWRITE", false);
                    ArrayList<String> rejectMimeTypes = new ArrayList<>();
                    // An HTML response, such as an error page, is listed as unacceptable, so the
                    // downloader can refuse to store it as audio.
                    rejectMimeTypes.add("text/html");
                    downloaderIntent.putStringArrayListExtra("com.mivorio.dev545270.app764475.extra.UNACCEPTABLE_MIME_TYPES", rejectMimeTypes);

                    // The count rises and the service goes foreground only for a download that
                    // starts; a request that ends early as "already in cache" or with false
                    // leaves both alone.
                    activeDownloads++;
                    // Goes foreground before starting the downloader, using the same notification
                    // id that PROGRESS updates later replace.
                    startForeground(R.id.audio_download_notification, notification);
                    AudioCacheService.this.startService(downloaderIntent);

                    // Marked pending last; from here on, a repeat call for this URI returns true
                    // at the top of the method.
                    markPending(fromUri);

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Attempts to delete a file asynchronously
     *
     * @param fromUri The URI to delete
     * @return True if able to start delete, or false
     */
    final public boolean deleteCachedFile(final String fromUri) {
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // Both checks must pass for true; a missing URI, no map, no external storage or an
                // uncached item all give false.
                if (StorageUtils.isExternalStorageAvailable() && cacheMap.isCached(fromUri)) {
                    final String path = cacheMap.getFilePath(fromUri);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        //Update the cache
                                        cacheMap.setPinned(fromUri, false);
                                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                        //Broadcast that the file has been deleted
                                        broadcastDeleted(fromUri, path);

                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                            return true;
                        } else {
                            //The file doesn't exist so delete it from the cache
                            //without having to go to the file system
                            cacheMap.setPinned(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    final void broadcastError() {
        Intent intent = new Intent("com.mivorio.dev545270.app764475.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev545270.app764475.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String message) {
        Intent intent = new Intent("com.mivorio.dev545270.app764475.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev545270.app764475.extra.FILE", message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The URI goes into both FILE and FROM_URI, and the text into ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent("com.mivorio.dev545270.app764475.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev545270.app764475.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev545270.app764475.extra.FILE", fromUri);
        intent.putExtra("com.mivorio.dev545270.app764475.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent("com.mivorio.dev545270.app764475.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev545270.app764475.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent("com.mivorio.dev545270.app764475.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev545270.app764475.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }


    final void broadcastSaved(String fileName) {
        Intent intent = new Intent("com.mivorio.dev545270.app764475.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev545270.app764475.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent("com.mivorio.dev545270.app764475.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev545270.app764475.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev545270.app764475.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent("com.mivorio.dev545270.app764475.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev545270.app764475.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev545270.app764475.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent("com.mivorio.dev545270.app764475.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev545270.app764475.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev545270.app764475.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum name, so receivers compare against CacheStatus names; the URI
     * travels in FILE rather than FROM_URI.
     */
    final void broadcastStatusChange(String fromUri, CacheItem.CacheStatus status) {
        Intent intent = new Intent("com.mivorio.dev545270.app764475.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev545270.app764475.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev545270.app764475.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * This getter and the ones below delegate to the current map and fall back to defaults (NONE,
     * -1, false, an empty string, CacheItem.empty()) when there is no map, as after onDestroy.
     */
    @Override
    final public CacheItem.CacheStatus getStatus(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getStatus(fromUri);
        }
        return CacheItem.CacheStatus.NONE;
    }

    @Override
    final public int getProgress(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getProgress(fromUri);
        }
        return -1;
    }

    final public boolean hasItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.hasItem(fromUri);
        }
        return false;
    }

    final public boolean isCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }

    final public String getFilePath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(fromUri);
        }
        return "";
    }

    final public CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    /**
     * This setter and the ones below do nothing without a map; a status change made through the
     * map reaches mapStatusListener, which stamps lastChangeTime.
     */
    final public void setProgress(final String fromUri, final int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    final public void setProgressStatus(final String fromUri, final int progress, final CacheItem.CacheStatus status){
        if (cacheMap != null) {
            cacheMap.setProgressStatus(fromUri, progress, status);
        }
    }

    final public void setStatus(final String fromUri, final CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    final public void setPinned(final String fromUri, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setPinned(fromUri, pinned);
        }
    }


}
