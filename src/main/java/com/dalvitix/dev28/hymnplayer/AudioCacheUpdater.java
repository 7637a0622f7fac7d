/*
 * Handles one action, SET_DOWNLOADED, in a foreground IntentService. It takes a cache file name, a
 * URI key and a downloaded file's path, records that file against the key as downloaded, and
 * writes the map back through AudioCacheSaver.writeMap. Any other action is dropped with no
 * broadcast. Otherwise a local broadcast ending in SAVED or ERROR carries the request's extras.
 */
package com.dalvitix.dev28.hymnplayer;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A foreground service for SET_DOWNLOADED: marks KEY downloaded at PATH in the audio cache file
 * AUDIO_CACHE_FILENAME and saves it, then broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Uses the same foreground notification as AudioCacheSaver, started before super queues
        // the intent.
        this.startForeground(R.id.audio_cache_notification, AudioCacheSaver.getNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(!"com.dalvitix.dev28.hymnplayer.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
        {
            return;
        }

        String filename = intent.getStringExtra("com.dalvitix.dev28.hymnplayer.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dalvitix.dev28.hymnplayer.extra.KEY");
        String path = intent.getStringExtra("com.dalvitix.dev28.hymnplayer.extra.PATH");
        String result = "SAVED";

        try
        {
            // The map of that file in memory, if one is registered, else the file's own.
            AudioCacheMap map = AudioCacheService.findMap(filename);

            if(map == null)
            {
                try
                {
                    map = AudioCacheLoader.readMap(this, filename);
                }
                catch(FileNotFoundException e)
                {
                    // A missing file means there is no map yet, so a new map is started instead of
                    // failing.
                    map = new AudioCacheMap(null);
                }
            }

            // Only the last segment of the path is kept, since getPath rebuilds the full path from
            // the cache folder; for example, /x/audio/1a2b.mp3 stores 1a2b.mp3.
            map.setFilename(key, new File(path).getName());
            map.setDownloaded(key, true);
            // When the map is a registered one, this step tells its status listener, unless the
            // status was already DOWNLOADED.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.writeMap(this, filename, map);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            result = "ERROR";
        }

        Intent local = new Intent("com.dalvitix.dev28.hymnplayer.AudioCacheUpdater.broadcast." + result);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(local);
    }
}
