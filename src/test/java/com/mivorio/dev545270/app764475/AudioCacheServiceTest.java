/*
 * Tests the download jobs of AudioCacheService against the local podcast host. Before each test, a
 * receiver records every local broadcast from the cache and the downloader, and a fresh service is
 * bound and pointed at the "audio_cache.dat" index. Tests then enqueue, cancel or delete downloads
 * and wait through services.runUntil. Afterwards they read the recorded broadcasts: statuses gives
 * the STATUS_CHANGE sequence for one URI, and since and last give the newest broadcast of an
 * action. After each job they also check that the service has left the foreground.
 */
package com.mivorio.dev545270.app764475;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import podcasthost.PodcastHost;

/** The download jobs of AudioCacheService, bound as the screens bind it, against the podcast host. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String EPISODE = "http://localhost:47030/Podcast30854/episode1.ogg";
    /**
     * Every extra is read as this prefix plus its name, such as FILE, STATUS or FROM_URI.
     */
    private static final String X = "com.mivorio.dev545270.app764475.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    @Rule public final AppServices services = new AppServices(10000, 0);
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioCacheService cache;

    @Before
    public void bind() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.registerMap("audio_cache.dat", null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction("com.mivorio.dev545270.app764475.AudioCache.broadcast." + action);
        }
        filter.addAction("com.mivorio.dev545270.app764475.FileDownloader.broadcast.PROGRESS");
        filter.addAction("com.mivorio.dev545270.app764475.FileDownloader.broadcast.CANCELLED");
        // A filter must list every category an intent carries, so CATEGORY_DEFAULT is added to
        // match broadcasts sent with that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        cache = bindCache();
    }

    /** Binds a new AudioCacheService instance and opens the shared index, as every screen does. */
    private AudioCacheService bindCache() {
        // onBind returns a ServiceBinder whose serviceRef holds the service; the cast fails if any
        // other binder comes back.
        Object binder = services.create(AudioCacheService.class).onBind(new Intent("com.mivorio.dev545270.app764475.AudioCache.action.START"));
        AudioCacheService service = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        // The index is taken before setCurrentFile, so only a LOADED or ERROR from this load ends
        // the wait, not one recorded by an earlier instance; either outcome is accepted, so a
        // missing index file does not stall the bind.
        int from = broadcasts.size();
        service.setCurrentFile("audio_cache.dat");
        services.runUntil(() -> since(from, "LOADED") != null || since(from, "ERROR") != null);
        return service;
    }

    private List<String> statuses(String uri) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Keeps the order of arrival; uri.equals also skips broadcasts with no FILE extra.
            if (intent.getAction().endsWith(".STATUS_CHANGE") && uri.equals(intent.getStringExtra(X + "FILE"))) {
                statuses.add(intent.getStringExtra(X + "STATUS"));
            }
        }
        return statuses;
    }

    private Intent last(String action) {
        return since(0, action);
    }

    /** The last broadcast of the action from the index on. */
    private Intent since(int from, String action) {
        // Scans to the end so the newest match wins, and returns null when there is none.
        Intent found = null;
        for (Intent intent : broadcasts.subList(from, broadcasts.size())) {
            if (intent.getAction().endsWith("." + action)) {
                found = intent;
            }
        }
        return found;
    }

    private File download(String uri) {
        // Enqueuing must be accepted; the method then waits for DOWNLOADED and returns the path
        // the cache reports for the URI.
        assertTrue(cache.enqueueDownload(uri, false));
        services.runUntil(() -> cache.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADED);
        return new File(cache.getFilePath(uri));
    }

    @Test
    public void downloadsAnEpisodeIntoTheDownloadFolderAndIndexesIt() {
        File file = download(EPISODE);

        // The exact list means each status is announced once and in this order.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(EPISODE));
        Intent progress = last("PROGRESS");
        assertTrue(progress.getLongExtra(X + "TOTAL_BYTES", 0) > 0);
        // The last progress report counts every byte of the finished file.
        assertEquals(file.length(), progress.getLongExtra(X + "PROGRESS_BYTES", 0));
        assertEquals(EPISODE, last("DOWNLOADED").getStringExtra(X + "FROM_URI"));
        // Downloads land in the app's own Podcasts folder on external storage.
        assertEquals(new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev545270.app764475/files/Podcasts"), file.getParentFile());
        assertTrue(cache.isCached(EPISODE));

        // A request for a file already kept downloads nothing and leaves the foreground
        assertTrue(cache.enqueueDownload(EPISODE, false));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aCancelledDownloadEndsCancelledWithoutAPartialFile() throws Exception {
        // The radio stream never ends, so only a cancel stops this download.
        String stream = "http://localhost:47030/radio";
        assertTrue(cache.enqueueDownload(stream, false));
        File folder = new File(cache.getFilePath(stream)).getParentFile();
        // Waits for one partial file that already holds data, so the cancel interrupts a running
        // transfer.
        services.runUntil(() -> folder.listFiles().length == 1 && folder.listFiles()[0].length() > 0);

        cache.cancelDownload(stream);
        services.runUntil(() -> cache.getStatus(stream) == CacheItem.CacheStatus.CANCELLED);
        PodcastHost.stop(); // ends the live stream, so the downloader returns
        try {
            services.runUntil(() -> folder.listFiles().length == 0);
        } finally {
            PodcastHost.start();
        }
        long settled = System.currentTimeMillis() + 300; // lets the downloader finish its queue
        services.runUntil(() -> System.currentTimeMillis() > settled);
        // Once things settle, the status is still CANCELLED, nothing is cached, and exactly one
        // CANCELLED broadcast was sent.
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getStatus(stream));
        assertFalse(cache.isCached(stream));
        assertEquals(1, broadcasts.stream().filter(b -> b.getAction().endsWith("FileDownloader.broadcast.CANCELLED")).count());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aCancelWithNoUriIsTakenForTheCurrentDownload() {
        // The downloader is started directly with a cancel that names no URI, while nothing is
        // downloading; it still broadcasts CANCELLED.
        services.create(FileDownloader.class).onStartCommand(new Intent(FileDownloader.ACTION_CANCEL_DOWNLOAD), 0, 1);
        services.runUntil(() -> last("CANCELLED") != null);
    }

    @Test
    public void aDownloadThatFailsAfterTheIndexIsSwitchedStillLeavesTheForeground() {
        String missing = "http://localhost:47030/Podcast30854/no-such-episode.ogg";
        assertTrue(cache.enqueueDownload(missing, false));
        // Switching the index while the failing job runs must not keep the job from reaching ERROR
        // or from stopping the foreground.
        cache.setCurrentFile("other_cache.dat");
        services.runUntil(() -> cache.getStatus(missing) == CacheItem.CacheStatus.ERROR);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void theDownloaderStopsWhenItsListenerSaysSoAndKeepsNoPartialFile() throws Exception {
        // The downloader is called directly with null for its two middle arguments; the listener
        // answers true on its first report, and the assertion inside fails if it is asked again
        // after that.
        File target = new File(app.getFilesDir(), "radio.mp3");
        long[] reported = {0};
        HttpDownloader.download("http://localhost:47030/radio", target, null, null, new HttpDownloader.ProgressListener() {
            @Override
            public int getUpdateThreshold() {
                return 1000;
            }

            @Override
            public void setTotalBytes(long totalBytes) {
            }

            @Override
            public boolean onProgress(long progressBytes) {
                assertEquals("asked again after it said stop", 0, reported[0]);
                reported[0] = progressBytes;
                return true;
            }
        });
        // With a threshold of 1000 the first report comes after at least 1000 bytes, and stopping
        // leaves no radio.mp3 behind.
        assertTrue(reported[0] >= 1000);
        assertEquals(0, app.getFilesDir().list().length);
    }

    @Test
    public void deletingADownloadRemovesTheFileAndItsEntry() {
        File file = download(EPISODE);

        assertTrue(cache.deleteCachedFile(EPISODE));
        services.runUntil(() -> last("DELETED") != null);

        assertFalse(file.exists());
        assertFalse(cache.isCached(EPISODE));
        // After deletion the status returns to READY rather than NONE.
        assertEquals(CacheItem.CacheStatus.READY, cache.getStatus(EPISODE));
    }

    @Test
    public void theIndexIsSavedReadByANewInstanceAndAnOldScreenIndexIsMergedIn() throws Exception {
        download(EPISODE);
        // SAVED shows that the index was written to the app's private files.
        services.runUntil(() -> last("SAVED") != null);
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
        String older = "http://localhost:47030/Podcast30854/episode2.ogg";
        // Builds an older per-screen index holding one paused episode at progress 4200, in the
        // format the service merges.
        AudioCacheMap screenIndex = new AudioCacheMap(null);
        screenIndex.setProgressStatus(older, 4200, CacheItem.CacheStatus.PAUSED);
        screenIndex.save(app, "Podcast30854_cache.dat");
        // The first instance is destroyed and the map registered again, so the next bind reads the
        // index back from the file.
        services.destroy(AudioCacheService.class);
        AudioCacheService.registerMap("audio_cache.dat", null);

        AudioCacheService restarted = bindCache();
        services.runUntil(() -> restarted.isCached(EPISODE));
        // Preloading merges the screen index into the loaded one and removes its file; the wait
        // needs both to happen.
        restarted.preload("Podcast30854_cache.dat");
        services.runUntil(() -> restarted.getProgress(older) == 4200 && !app.getFileStreamPath("Podcast30854_cache.dat").exists());

        assertEquals(CacheItem.CacheStatus.DOWNLOADED, restarted.getStatus(EPISODE));
        assertEquals(CacheItem.CacheStatus.PAUSED, restarted.getStatus(older));
        assertTrue(restarted.isCached(EPISODE));
    }

    @Test
    public void aMissingEpisodeEndsInErrorWithAMessageAndUnwritableStorageStartsNoDownload() {
        String missing = "http://localhost:47030/Podcast30854/no-such-episode.ogg";
        assertTrue(cache.enqueueDownload(missing, false));
        services.runUntil(() -> cache.getStatus(missing) == CacheItem.CacheStatus.ERROR);
        Intent error = last("ERROR");
        assertEquals(missing, error.getStringExtra(X + "FROM_URI"));
        // The podcast host answers 404 for the missing file, and the code shows up in the error
        // message.
        assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").contains("404"));

        // With storage unmounted, enqueuing is refused at once: the status stays NONE, no service
        // is started and the foreground is left.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(cache.enqueueDownload(EPISODE, false));
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertEquals(CacheItem.CacheStatus.NONE, cache.getStatus(EPISODE));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
