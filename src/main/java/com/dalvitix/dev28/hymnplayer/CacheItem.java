/*
 * A plain data holder that AudioCacheMap reads and writes across threads, with each field
 * volatile. A new item starts with no name, not downloaded, READY, at progress 0.
 */
package com.dalvitix.dev28.hymnplayer;

/**
 * One cached URI: the name of its file in the cache folder, whether that file is downloaded, its
 * status and its download progress.
 */
public class CacheItem
{
    public enum Status
    {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public volatile String filename = "";
    public volatile boolean downloaded;
    public volatile Status status = Status.READY;
    public volatile int progress;

    /** An item for a URI that is not in the cache. */
    public static CacheItem empty()
    {
        // Returns a fresh object on every call, so callers may change it without touching any map.
        return new CacheItem();
    }
}
