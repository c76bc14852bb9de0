package com.callevio.khotablharamayinaqwa;

import android.os.Environment;

/**
 * When the audio cache may work: its copies lie on the external storage.
 */
public class CachePreferences {
    /** The external storage is there to read and write cached files. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Queued downloads are started again only when they can be written. */
    public static boolean shouldResumeDownloads() {
        return isStorageAvailable();
    }
}
