package com.callevio.khotablharamayinaqwa;

import java.io.Serializable;

/**
 * One entry of the audio cache: where the copy of a remote track lies, its size, whether it is
 * complete and what is happening to the track.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final CacheItem EMPTY = new CacheItem();

    /** What is happening to a track: its download, or its playing. */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public CacheState state = CacheState.NONE;
    public boolean complete;
    String path = "";
    int size;

    /** The item of a track the cache does not know. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
