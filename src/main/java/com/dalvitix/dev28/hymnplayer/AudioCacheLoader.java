/*
 * Runs as an IntentService. Each request names an app-private file, whose map is read through
 * AudioCacheMap.read and handed to AudioCacheService.registerMap. The outcome goes out as a local
 * broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR. The broadcast carries all the
 * request's extras, so a receiver can match it to its request. AudioCacheUpdater also uses
 * readMap.
 */
package com.dalvitix.dev28.hymnplayer;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an app-private audio cache file (FILENAME) into a map, registers it with
 * AudioCacheService, and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.dalvitix.dev28.hymnplayer.extra.FILENAME");
        String result = "LOADED";

        try
        {
            AudioCacheService.registerMap(filename, readMap(this, filename));
        }
        catch(FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        }
        catch(IOException e)
        {
            e.printStackTrace();
            result = "ERROR";
        }

        Intent local = new Intent("com.dalvitix.dev28.hymnplayer.AudioCacheLoader.broadcast." + result);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(local);
    }

    /**
     * Reads the map in the app-private file.
     *
     * @throws FileNotFoundException when there is no such file.
     */
    static AudioCacheMap readMap(Context context, String filename) throws IOException
    {
        // openFileInput throws FileNotFoundException for a missing file before any stream exists,
        // so there is nothing to close in that case.
        InputStream in = context.openFileInput(filename);

        try
        {
            return AudioCacheMap.read(in);
        }
        finally
        {
            in.close();
        }
    }
}
