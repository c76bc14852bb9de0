package com.callevio.khotablharamayinaqwa;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file shown in the track info dialog; a field is null where the file has no such tag.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    /** Reads the tags of the source the retriever has been set to. */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
