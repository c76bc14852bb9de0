/*
 * Hands a bundled asset to TrackTagTask's metadata retriever by file descriptor, offset and
 * length, then closes the descriptor.
 */
package com.callevio.khotablharamayinaqwa;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset track from its AssetFileDescriptor, which it closes.
 */
public class AssetInfoTask extends TrackTagTask<AssetFileDescriptor> {
    public AssetInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) {
        try {
            // Offset and length matter because an asset descriptor points into the packed APK; the
            // finally closes it even if this call throws.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            try {
                afd.close();
            } catch (IOException ignored) {
            }
        }
    }
}
