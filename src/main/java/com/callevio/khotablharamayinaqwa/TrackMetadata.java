/*
 * Holds the numeric counters and song title as immutable fields, set only through the
 * package-private constructor. The single shared empty instance has every counter at zero and an
 * empty title.
 */
package com.callevio.khotablharamayinaqwa;

/**
 * A live stream's status as its SHOUTcast server reports it on 7.html; empty() stands for "no status".
 */
public class TrackMetadata {
    /**
     * Created once, so every call to empty() returns this same object.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    /**
     * Private, unlike the counters, and read through getSongTitle.
     */
    private final String songTitle;

    TrackMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
