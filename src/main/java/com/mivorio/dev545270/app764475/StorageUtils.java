package com.mivorio.dev545270.app764475;

import android.os.Environment;

/**
 * Checks of the external storage that downloaded audio files are kept on.
 */
public final class StorageUtils {
    /** True when files can be written there now, so a download can start. */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** True when files there can be read, so a missing file really is missing. */
    public static boolean isReadable() {
        // The state is read once so both comparisons see the same value; a read-only mount still
        // counts as readable.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }
}
