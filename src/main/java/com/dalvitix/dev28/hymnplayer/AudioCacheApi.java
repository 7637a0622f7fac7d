/*
 * Declares the calls a cache client makes for each source URI: reading its item, tracked state,
 * file and path; changing its downloaded flag, progress and status; and starting downloads or
 * deleting files.
 */
package com.dalvitix.dev28.hymnplayer;

import android.app.PendingIntent;

/**
 * What a bound client of the audio cache can ask of it: the state of each cached URI, and
 * downloads and deletes of their files.
 */
public interface AudioCacheApi
{
    /** Told of each change of an item's status. */
    interface StatusListener
    {
        /**
         * AudioCacheMap.setStatus calls this only when the status really changes, and passes the
         * item's URI as filename.
         */
        void onStatusChanged(String filename, CacheItem.Status status);
    }

    boolean download(String fromUri);

    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayPendingIntent);

    boolean delete(String filename);

    CacheItem getItem(String fromUri);

    boolean isTracked(String fromUri);

    boolean hasFile(String fromUri);

    void setDownloaded(String fromUri, boolean hasFile);

    void setProgress(String fromUri, int progress);

    void setStatus(String fromUri, CacheItem.Status status);

    String getPath(String fromUri);
}
