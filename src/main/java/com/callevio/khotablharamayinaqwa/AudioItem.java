package com.callevio.khotablharamayinaqwa;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: where it is (uri), what it is (type) and the texts shown for it.
 */
public class AudioItem implements Parcelable {
    /** Kind of track, written by name in the screens' *_track_types arrays. */
    public enum TrackType {
        /** A file in the app's assets, under the playlist's folder. */
        ASSET,
        /** A remote audio file (URL). */
        REMOTE_FILE,
        /** A SHOUTcast/Icecast stream (URL): no duration, no ringtone, no cache. */
        LIVE_STREAM,
        /** A remote .pls/.m3u playlist (URL), replaced by its entries when expanded. */
        REMOTE_PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are the same track (same uri); false when either is null. */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && TextUtils.equals(a.uri, b.uri);
    }

    public boolean matches(AudioItem other) {
        return isSameTrack(this, other);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isCacheable() {
        return type == TrackType.REMOTE_FILE;
    }

    public boolean hasShareableUrl() {
        return type != TrackType.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            AudioItem item = new AudioItem(uri, title, description, TrackType.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
