package com.callevio.khotablharamayinaqwa;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a bundled asset track from its AssetFileDescriptor.
 */
public class AssetInfoTask extends TrackTagTask<AssetFileDescriptor> {
    public AssetInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) {
        retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }
}
