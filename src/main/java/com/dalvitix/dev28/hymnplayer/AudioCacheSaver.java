/*
 * Runs as a foreground IntentService that saves whichever map AudioCacheService.findMap returns
 * for the requested file name, writing it over the app-private file with writeMap. A missing map
 * and a failed write both end as ERROR. The result goes out as a local broadcast that carries only
 * FILENAME. getNotification and writeMap are shared with AudioCacheUpdater, and IntentService
 * handles the requests one at a time on its worker thread.
 */
package com.dalvitix.dev28.hymnplayer;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A foreground service that writes the map registered for FILENAME (AudioCacheService.findMap)
 * to that app-private file, and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /** The notification of a foreground cache service, in AudioCacheService's channel. */
    static Notification getNotification(Context context)
    {
        return new NotificationCompat.Builder(context, "audio_cache").setContentTitle(context.getString(R.string.saving_audio_cache)).setSmallIcon(android.R.drawable.stat_sys_download_done).setOngoing(true).build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Started with startForegroundService, so startForeground is called at once.
        this.startForeground(R.id.audio_cache_notification, getNotification(this));
        // super queues the intent for onHandleIntent, so the service is already in the foreground
        // before any work begins.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.dalvitix.dev28.hymnplayer.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findMap(filename);
        String result = "SAVED";

        try
        {
            if(map == null)
            {
                // A null map takes the same ERROR path as a failed write, so callers see a single
                // kind of failure broadcast.
                throw new IOException("No audio cache map for " + filename);
            }

            writeMap(this, filename, map);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            result = "ERROR";
        }

        Intent local = new Intent("com.dalvitix.dev28.hymnplayer.AudioCacheSaver.broadcast." + result);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.dalvitix.dev28.hymnplayer.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(local);
    }

    /** Writes the map to the app-private file, replacing it. */
    static void writeMap(Context context, String filename, AudioCacheMap map) throws IOException
    {
        // MODE_PRIVATE replaces the file's contents from the start rather than appending to them.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);

        try
        {
            map.write(out);
        }
        finally
        {
            out.close();
        }
    }
}
