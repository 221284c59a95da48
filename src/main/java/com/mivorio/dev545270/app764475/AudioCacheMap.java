package com.mivorio.dev545270.app764475;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The index of the audio cache: a CacheItem per remote URI. It is read on the main thread and on
 * worker threads (list sync tasks, the saver), so every access holds the map's lock. It is kept in
 * an app-private file (audio_cache.dat, or an old per-screen <Screen>_cache.dat).
 */
public class AudioCacheMap {
    /**
     * One shared map with no delete listener.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    /**
     * Written first in the file; load() rejects any other number, so a change to the record layout
     * needs a new number.
     */
    private static final int FILE_VERSION = 1;

    public interface FileDeleteListener {
        void onDeleteResult(String fromUri, String path, boolean success);
    }

    FileDeleteListener deleteListener;
    AudioCacheApi.StatusListener statusListener;

    /**
     * Guarded by this map's lock; callers only ever get copies of its items.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** True when the map has an entry for the URI, whatever its status. */
    public synchronized boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    /** True when a downloaded file is kept for the URI. */
    public synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.pinned;
    }

    public synchronized CacheItem.CacheStatus getStatus(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    public void setStatus(String fromUri, CacheItem.CacheStatus status) {
        boolean changed;
        // The listener is called outside the lock and only on a real change, so it can call back
        // into the map without holding the lock.
        synchronized (this) {
            // A URI with no entry gets an empty item, so setting a status adds the URI.
            CacheItem item = entry(fromUri);
            changed = item.status != status;
            item.status = status;
        }
        // The field is read once, so the null check and the call see the same listener.
        AudioCacheApi.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    public void setProgressStatus(String fromUri, int progress, CacheItem.CacheStatus status) {
        // Progress is set before status, so a listener that is told of the new status reads the
        // new progress.
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    public synchronized void setPinned(String fromUri, boolean pinned) {
        entry(fromUri).pinned = pinned;
    }

    public synchronized int getProgress(String fromUri) {
        CacheItem item = items.get(fromUri);
        // -1 when the URI has no entry.
        return item != null ? item.progress : -1;
    }

    public synchronized void setProgress(String fromUri, int progress) {
        entry(fromUri).progress = progress;
    }

    public synchronized void setFileName(String fromUri, String fileName) {
        entry(fromUri).fileName = fileName;
    }

    /** The file of a URI in the map; any other key is taken as a file name in the directory. */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // A null or empty file name gives "" rather than the folder's own path.
        String name = item != null ? item.fileName : key;
        return name == null || name.length() == 0 ? "" : new File(getDirectory(), name).getAbsolutePath();
    }

    /** The download folder: the app's own Podcasts folder on external storage. */
    public String getDirectory() {
        // For example, the result ends in
        // ".../Android/data/com.mivorio.dev545270.app764475/files/Podcasts".
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev545270.app764475/files/" + Environment.DIRECTORY_PODCASTS).getAbsolutePath();
    }

    /** A file name that stays the same for a URI and keeps its extension. */
    public String allocateFileName(String fromUri) {
        // String.hashCode() is fixed for a given string, so a URI always gets the same name; the
        // hex prefix keeps apart two URIs that share a last segment.
        return Integer.toHexString(fromUri.hashCode()) + "_" + URLUtil.guessFileName(fromUri, null, null);
    }

    /** A copy of the URI's entry, or an empty item. */
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // A copy, so callers cannot change the map without its lock.
        return item != null ? copy(item) : CacheItem.empty();
    }

    /** Copies every entry of the other map into this one, replacing entries of the same URI. */
    public void mergeFrom(AudioCacheMap other) {
        // The snapshot is taken under the other map's lock, then copied in under this one; the two
        // locks are never held together, so two maps merging into each other cannot deadlock.
        Map<String, CacheItem> entries = other.snapshot();
        synchronized (this) {
            items.putAll(entries);
        }
    }

    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> entries = new HashMap<>();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            entries.put(e.getKey(), copy(e.getValue()));
        }
        return entries;
    }

    /**
     * Callers must hold the lock.
     */
    private CacheItem entry(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(fromUri, item);
        }
        return item;
    }

    /**
     * Copies all four fields; a new CacheItem field also needs adding here, in load() and in
     * save().
     */
    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.status = item.status;
        copy.pinned = item.pinned;
        copy.fileName = item.fileName;
        copy.progress = item.progress;
        return copy;
    }

    /** Reads the map from a private file; FileNotFoundException when there is none. */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            if (in.readInt() != FILE_VERSION) {
                throw new IOException("Unknown cache file version: " + fileName);
            }
            // The count comes first, then the records; a count of 0 or below reads no records, and
            // a short file throws EOFException.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem();
                String fromUri = in.readUTF();
                item.fileName = in.readUTF();
                // valueOf() throws IllegalArgumentException for a name that is not in CacheStatus.
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.pinned = in.readBoolean();
                item.progress = in.readInt();
                map.items.put(fromUri, item);
            }
        }
        return map;
    }

    /** Writes the map to a private file through a temporary file, so a failed write keeps the old one. */
    void save(Context context, String fileName) throws IOException {
        // Taking a snapshot lets the write run without holding the map's lock.
        Map<String, CacheItem> entries = snapshot();
        String tmpName = fileName + ".tmp";
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(tmpName, Context.MODE_PRIVATE)))) {
            out.writeInt(FILE_VERSION);
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> e : entries.entrySet()) {
                CacheItem item = e.getValue();
                // writeUTF() rejects null and strings longer than 65535 encoded bytes, so every
                // key, file name and status must fit. The field order must match load().
                out.writeUTF(e.getKey());
                out.writeUTF(item.fileName);
                out.writeUTF(item.status.name());
                out.writeBoolean(item.pinned);
                out.writeInt(item.progress);
            }
        }
        // When the rename fails, the old file stays in place and the caller gets an IOException.
        if (!context.getFileStreamPath(tmpName).renameTo(context.getFileStreamPath(fileName))) {
            throw new IOException("Unable to write " + fileName);
        }
    }
}
