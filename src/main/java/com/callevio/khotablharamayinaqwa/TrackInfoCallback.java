package com.callevio.khotablharamayinaqwa;

/**
 * Called on the UI thread when a tag task is done, with the tags read or null when the file could not be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
