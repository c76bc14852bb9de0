/*
 * Keeps one CacheItem per remote URI in a HashMap that every access reaches under this object's
 * lock. Getters answer unknown URIs with the shared empty item instead of null. Setters create the
 * item on first use through item(). Only a setter that really changes a state calls the listener.
 * Both the Parcel form and the object-stream form carry just the serialized HashMap, so a copy
 * starts without a listener and needs setListener again.
 */
package com.callevio.khotablharamayinaqwa;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * The audio cache's map from the remote URI of a track to its CacheItem. AudioCacheService keeps
 * one, parcels it to AudioCacheSaver and gets it back from AudioCacheLoader. A setter creates the
 * item it does not find; each change of an item's state goes to the listener.
 */
public class AudioCacheMap implements CacheLoader, Parcelable {
    /**
     * Relative to the external storage root, which getCacheDirectory prepends on every call.
     */
    private static final String CACHE_DIRECTORY = "Android/data/com.callevio.khotablharamayinaqwa/cache";

    /** A map without items. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        @SuppressWarnings("unchecked")
        public AudioCacheMap createFromParcel(Parcel in) {
            // Rebuilt from the Serializable that writeToParcel wrote; the new map has no listener.
            return new AudioCacheMap((HashMap<String, CacheItem>) in.readSerializable());
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    private final HashMap<String, CacheItem> items;
    private StatusListener listener;

    public AudioCacheMap() {
        this(new HashMap<String, CacheItem>());
    }

    private AudioCacheMap(HashMap<String, CacheItem> items) {
        // The given map is kept as it is, so readFrom and the parcel creator hand over their
        // freshly read map whole.
        this.items = items;
    }

    /** Reads back a map that writeTo wrote. */
    @SuppressWarnings("unchecked")
    static AudioCacheMap readFrom(ObjectInputStream in) throws IOException, ClassNotFoundException {
        return new AudioCacheMap((HashMap<String, CacheItem>) in.readObject());
    }

    /** Writes the items (not the listener). */
    synchronized void writeTo(ObjectOutputStream out) throws IOException {
        // Synchronized so that no setter changes the map while ObjectOutputStream walks it.
        out.writeObject(items);
    }

    @Override
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // An unknown URI gets the shared empty item (state NONE, not complete, path ""), so
        // callers never see null. A known item is returned live, not as a copy.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(String fromUri) {
        return getItem(fromUri).complete;
    }

    @Override
    public CacheItem.CacheState getStatus(String fromUri) {
        return getItem(fromUri).state;
    }

    @Override
    public String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    @Override
    public String getLocalName(String fromUri) {
        return new File(getPath(fromUri)).getName();
    }

    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), CACHE_DIRECTORY).getPath();
    }

    @Override
    public synchronized void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setItemSize(String fromUri, int size) {
        // Like every setter, this creates the item when the URI is new, so a setter alone adds a
        // URI to the map.
        item(fromUri).size = size;
    }

    @Override
    public synchronized void setItemStatusAndSize(String fromUri, int size, CacheItem.CacheState status) {
        // Both calls take this same lock again, which Java allows, so no reader sees the new size
        // without the new state.
        setItemSize(fromUri, size);
        setItemStatus(fromUri, status);
    }

    @Override
    public synchronized void setItemStatus(String fromUri, CacheItem.CacheState status) {
        CacheItem item = item(fromUri);
        // Setting the same state again does nothing, so the listener hears only real changes; it
        // is called while the lock is held.
        if (item.state != status) {
            item.state = status;
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    }

    @Override
    public synchronized void setItemPath(String fromUri, String path) {
        item(fromUri).path = path;
    }

    @Override
    public synchronized void setItemComplete(String fromUri, boolean complete) {
        item(fromUri).complete = complete;
    }

    /** A path in the cache directory named from the URI, keeping the file's extension. */
    @Override
    public String generatePath(String fromUri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(fromUri);
        // Example: a URI ending in "/talk.mp3" gives the hex of its hashCode followed by ".mp3".
        // When there is no extension, MimeTypeMap returns "" and no dot is added.
        String name = Integer.toHexString(fromUri.hashCode()) + (extension.length() > 0 ? "." + extension : "");
        return new File(getCacheDirectory(), name).getPath();
    }

    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // Synchronized for the same reason as writeTo; the creator above reads this back.
        dest.writeSerializable(items);
    }
}
