package com.callevio.khotablharamayinaqwa;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track from its URL.
 */
public class DownloadTrackInfoTask extends TrackTagTask<String> {
    public DownloadTrackInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url) {
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
