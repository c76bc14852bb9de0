package com.callevio.khotablharamayinaqwa;

/**
 * What the audio cache knows and takes about remote tracks, each named by its remote URI:
 * AudioCacheMap keeps the items and AudioCacheService hands these calls on to its map.
 */
public interface CacheLoader {
    /** Told of each change of an item's state. */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheState newStatus);
    }

    CacheItem getItem(String fromUri);

    boolean hasItem(String fromUri);

    boolean isCached(String fromUri);

    CacheItem.CacheState getStatus(String fromUri);

    String getPath(String fromUri);

    String getLocalName(String fromUri);

    String getCacheDirectory();

    void setListener(StatusListener listener);

    void setItemSize(String fromUri, int size);

    void setItemStatusAndSize(String fromUri, int size, CacheItem.CacheState status);

    void setItemStatus(String fromUri, CacheItem.CacheState status);

    void setItemPath(String fromUri, String path);

    void setItemComplete(String fromUri, boolean complete);

    String generatePath(String fromUri);
}
