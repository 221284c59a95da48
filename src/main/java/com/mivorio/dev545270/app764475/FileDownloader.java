/*
 * An IntentService that downloads one URL to a file per queued request and reports each stage
 * through LocalBroadcastManager: downloading, progress, downloaded, error or cancelled, each
 * broadcast carrying the request's extras plus the URI. Requests run one at a time on the worker
 * thread through onHandleIntent and downloadFile, which hands the transfer to HttpDownloader with
 * a ProgressReporter. Cancel requests are handled earlier, on the main thread in onStartCommand,
 * which sets the shared volatile flags that the worker and the reporter read. A Wi-Fi lock is
 * requested for the length of each transfer.
 */
package com.mivorio.dev545270.app764475;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Action of a cancel intent; onStartCommand acts on it and onHandleIntent ignores it when it
     * comes off the queue.
     */
    public static final String ACTION_CANCEL_DOWNLOAD =
        "com.mivorio.dev545270.app764475.FileDownloader.action.CANCEL";

    private static final String BROADCAST_DOWNLOADED =
        "com.mivorio.dev545270.app764475.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_DOWNLOADING =
        "com.mivorio.dev545270.app764475.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_ERROR =
        "com.mivorio.dev545270.app764475.FileDownloader.broadcast.ERROR";
    private static final String BROADCAST_CANCELLED =
        "com.mivorio.dev545270.app764475.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_PROGRESS =
        "com.mivorio.dev545270.app764475.FileDownloader.broadcast.PROGRESS";

    public static final String EXTRA_ACCEPT_HEADER =
        "com.mivorio.dev545270.app764475.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
        "com.mivorio.dev545270.app764475.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE =
        "com.mivorio.dev545270.app764475.extra.OVERWRITE";
    public static final String EXTRA_FROM_URI =
        "com.mivorio.dev545270.app764475.extra.FROM_URI";
    public static final String EXTRA_TO_PATH =
            "com.mivorio.dev545270.app764475.extra.TO_PATH";
    public static final String EXTRA_PROGRESS_BYTES =
        "com.mivorio.dev545270.app764475.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES =
        "com.mivorio.dev545270.app764475.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE =
        "com.mivorio.dev545270.app764475.extra.ERROR_MESSAGE";

    /**
     * Request time sent with a download and with a cancel; 0 or a missing extra means no
     * timestamp, which turns the staleness check off.
     */
    public static final String EXTRA_TIMESTAMP =
        "com.mivorio.dev545270.app764475.extra.TIMESTAMP";

	/**
	 * Set in onCreate; every broadcast goes through it, so they stay within this app's process.
	 */
	LocalBroadcastManager broadcastManager;

    /**
     * URI of the download in progress, written on the worker thread and compared by onStartCommand
     * on the main thread, hence volatile.
     */
    private volatile String fromUri;
    /**
     * Set by a matched cancel or by onDestroy; once set, onHandleIntent reports cancellation
     * instead of success and downloadFile sends no error broadcast.
     */
    private volatile boolean cancelled;
    /** Set when onStartCommand has broadcast the cancel, so onHandleIntent does not repeat it. */
    private volatile boolean cancelBroadcastSent;
    /**
     * Timestamp of the current request, 0 when none was given.
     */
    private volatile long timestamp;

    /**
     * Reporter of the current transfer, replaced for each download and flagged directly by a
     * cancel so the running transfer sees it.
     */
    ProgressReporter progressReporter;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null when either argument is null or the transfer threw an
     * IOException. When toPath is a directory the name is guessed from the URI, so a toPath of dl
     * with a URI ending in report.pdf saves to dl/report.pdf.
     */
    private File downloadFile(String fromUri, String toPath, String requiredContentType,
                              Collection<String> prohibitedMimeTypes, boolean overwrite, Intent requestIntent) {
        File result = null;
        if (fromUri != null && toPath != null) {
            File saveFile = new File(toPath);
            if (saveFile.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                else {
                    saveFile = new File(saveFile, filename);
                }
            }
            result = saveFile;
            // Without overwrite an existing file is returned untouched and no request is made, so
            // onHandleIntent still reports it as downloaded.
            if (overwrite || !saveFile.exists()) {
                WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE))
                        .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                boolean success = true;
                try {
                    if (wifiLock != null) {
                        // Not reference counted, so the single release in finally frees the lock
                        // however the transfer ends.
                        wifiLock.setReferenceCounted(false);
                        // A failure to acquire is only logged and the download goes on without the
                        // lock.
                        try {
                            wifiLock.acquire();
                        }
                        catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        String downloadingPath = saveFile.getAbsolutePath();
                        // send notification that we started to download the url
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        if(requestIntent != null) {
                            // Request extras go in first so the URI and path put after them
                            // replace any extras of the same name.
                            broadcastIntent.putExtras(requestIntent.getExtras());
                        }
                        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                        broadcastIntent.putExtra(EXTRA_TO_PATH, downloadingPath);
                        broadcastManager.sendBroadcast(broadcastIntent);

                        // Built before the transfer starts and kept in the field so onStartCommand
                        // and onDestroy can flag it; it gets its own copy of the request intent.
                        progressReporter = new ProgressReporter(fromUri, new Intent(requestIntent));
                        // A cancel that came before the reporter existed stops it at once.
                        progressReporter.cancelled = cancelled;
                        HttpDownloader.download(fromUri, saveFile,
                                requiredContentType, prohibitedMimeTypes,
                                progressReporter);
                    } catch (IOException e) {
                        e.printStackTrace();
                        success = false;
                        // send notification that the download failed with an error, unless it was
                        // cancelled, which is reported as such
                        String errorMessage = e.getMessage();
                        // A cancelled transfer may end in an IOException; onHandleIntent reports
                        // that case as a cancellation instead.
                        if (!cancelled) {
                            broadcastError(fromUri, errorMessage, requestIntent);
                        }
                    }
                }
                finally {
                    // isHeld guards the release, which runs even when acquire threw or the lock
                    // was never taken.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
                if (!success) {
                    result = null;
                }
            }
        }
        return result;
    }

    /**
     * Copies every extra of the request intent, then sets the URI; no path is included.
     */
    private void broadcastCancelled(String fromUri, Intent requestIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if(requestIntent != null) {
            broadcastIntent.putExtras(requestIntent);
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The message comes from the exception or from resources and may be null when the exception
     * had none.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent requestIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if(requestIntent != null) {
            broadcastIntent.putExtras(requestIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained before any intent is handled, since both onStartCommand and onHandleIntent
		// broadcast through it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // Flags the running transfer so its next onProgress call returns true.
        cancelled = true;
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents were fully handled in onStartCommand but are still queued by
        // super.onStartCommand, so they end here.
        if (ACTION_CANCEL_DOWNLOAD.equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP,0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String requiredContentType = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> prohibitedMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE,true);

        if (fromUri == null || toPath == null) {
            // fromUri may be null here; the error broadcast still carries the request extras.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
        else {
            File file = downloadFile(fromUri, toPath, requiredContentType, prohibitedMimeTypes, overwrite, intent);
            // Cancellation takes precedence over the success broadcast even when a file was
            // returned; a cancel request has been broadcast already by onStartCommand.
            if (cancelled) {
                // onStartCommand already announced any cancel it handled; only a cancel from
                // onDestroy, which sends nothing, is broadcast here.
                if (!cancelBroadcastSent) {
                    broadcastCancelled(fromUri, intent);
                }
            }
            else if (file != null) {
                // send notification that we downloaded the url
                String downloadedPath = file.getAbsolutePath();
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_DOWNLOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if(intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(EXTRA_TO_PATH, downloadedPath);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
    }

    /**
     * Runs on the main thread for each intent before it is queued, which lets a cancel reach a
     * download already running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // if we've been requested to cancel the current download,
        // check the uri to see if it's the one we're downloading.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL_DOWNLOAD)) {
                // Example: a download started with timestamp 1000 is cancelled by a request
                // stamped 1000 or 1200 or carrying no stamp, while one stamped 900 is taken as
                // stale and ignored.
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // pays attention to the timestamp, if provided via the intent,
                // to verify that a cancel request for a given uri is not stale
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP,0);
                // if no timestamp is provided, we act as if it were current
                boolean notStale = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;
                // if no uri is provided, we cancel the current download.
                // if a uri is provided, it must match the uri we're using
                // and the request must not be stale before we cancel the
                // current download, or else we'll just ignore the request.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && notStale)) {
                    // Reached for a missing URI extra whatever the timestamps; an empty URI never
                    // matches, so it cancels nothing.
                    cancelled = true;
                    if (progressReporter != null) {
                        progressReporter.cancelled = true;
                    }
                    // Broadcasts the URI of the running download, not the one in the cancel
                    // request, and marks it sent so onHandleIntent does not repeat it.
                    broadcastCancelled(this.fromUri, intent);
                    cancelBroadcastSent = true;
                    // Ends the service; onDestroy then sets the cancel flags again.
                    stopSelf();
                }
            }
        }
        // The cancel intent is still passed on and queued, which is why onHandleIntent checks for
        // its action.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Progress listener for one transfer: it holds the total size, broadcasts progress until
     * cancelled, and returns the cancel flag to HttpDownloader on each call.
     */
    private final class ProgressReporter implements HttpDownloader.ProgressListener {
        private long totalBytes;
        private String fromUri;
        /**
         * Written on the main thread by a cancel or onDestroy while the worker reads it in
         * onProgress.
         */
        volatile boolean cancelled;
        private Intent requestIntent;

        ProgressReporter(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getUpdateThreshold() {
            // Larger of 5% of the total and 2 MiB (2,097,152). A 100 MiB total gives 5,242,880; a
            // 10 MiB total gives 524,288, so 2 MiB wins; an unset total of 0 gives 2 MiB. The
            // double-to-int cast clamps at Integer.MAX_VALUE for totals above about 40 GiB.
            return Math.max((int)(totalBytes * 0.05),2*1024*1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // No progress broadcast after a cancel; the cancel flag is returned so the caller sees
            // it on every update.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, requestIntent);
            }
            return cancelled;
        }
    }

    /**
     * Carries the bytes so far and the total given to setTotalBytes, after the request's extras.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent requestIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            broadcastIntent.putExtras(requestIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
