/*
 * Runs as a bound and started Android service that holds the in-memory audio cache map for the
 * current cache file and drives four helper services (AudioCacheLoader, AudioCacheSaver,
 * FileDownloader, AudioCacheUpdater), whose results come back as local broadcasts to four inner
 * receivers. Work arrives either as onStartCommand actions or as direct calls from bound clients,
 * and results leave as AudioCache broadcasts through the same LocalBroadcastManager. A download
 * puts the service in the foreground. activeDownloads and downloadingFiles track which downloads
 * this service answers for, and when the count returns to zero the cache is saved if changed and
 * the notification is removed. changedTime and savedTime decide whether a save is needed, while
 * savingFilename, loadingFilename and pendingFilename keep one save and one load per file in
 * flight. A static registry lets maps be found by cache filename across calls.
 */
package com.dalvitix.dev28.hymnplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Registry from cache filename to its map, created lazily by registerMap and read by findMap.
     * Being static, it is shared by every instance of this service in the process and outlives
     * onDestroy, which nulls only the instance field cache.
     */
    private static Map<String, AudioCacheMap> mapsByFile;
    /**
     * Incremented on each startDownload call that starts a download.
     * Decremented when a download owned by this service ends. It is clamped at 0, and reaching 0
     * triggers saveIfChanged and removes the foreground notification.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Stamped with the wall clock on every status change reported by the current map and whenever
     * a load result is applied, so loaded or merged state counts as unsaved.
     */
    private long changedTime;
    private long savedTime;
    /** When the running save started; a SAVED result moves savedTime to it. */
    private long saveStartedTime;
    /**
     * File whose save is in flight, or "" when none; startSave refuses a second save of the same
     * name, and the saver receiver ignores results for any other name.
     */
    private String savingFilename;
    /**
     * File whose load is in flight, or "" when none; load refuses to restart a load of the same
     * name, and the CANCELLED, FILE_NOT_FOUND and ERROR results are matched against it.
     */
    private String loadingFilename;
    /**
     * Load to start once the running save reports SAVED, CANCELLED or ERROR; load and the LOADED
     * handler clear it when they handle that same name.
     */
    private String pendingFilename = "";
    /**
     * URIs whose download is counted here; null whenever it is empty, because every removal site
     * sets it back to null, so each reader checks for null first.
     */
    private Set<String> downloadingFiles;
    /**
     * Optional listener outside the service; cacheStatusListener calls it after its own broadcast,
     * and a null value skips the call.
     */
    private AudioCacheApi.StatusListener statusListener;
    /**
     * Attached to every map this service makes current, so a delete done inside the map becomes a
     * DELETED broadcast with the key and path, or an ERROR broadcast carrying the
     * unable_to_delete_file message with the path.
     */
    private AudioCacheMap.FileDeleteListener fileDeleteListener = new AudioCacheMap.FileDeleteListener()
    {
        @Override
        public final void onFileDeleted(String filename, String fullPath, boolean deleted)
        {
            if(deleted)
            {
                broadcastDeleted(filename, fullPath);
            }
            else
            {
                broadcastError(filename, getString(R.string.unable_to_delete_file, fullPath));
            }
        }
    };
    /**
     * Installed on whichever map is current. Each status change stamps changedTime first, so the
     * next saveIfChanged writes the map, then sends STATUS_CHANGE with the status enum name and
     * the key, then forwards to statusListener.
     */
    private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener()
    {
        @Override
        public final void onStatusChanged(String filename, CacheItem.Status status)
        {
            changedTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.dalvitix.dev28.hymnplayer.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.dalvitix.dev28.hymnplayer.extra.STATUS", status.name());
            intent.putExtra("com.dalvitix.dev28.hymnplayer.extra.FILE", filename);
            // Uses the manager assigned in onCreate, so the map must not report status changes
            // before onCreate has run.
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);

            if(statusListener != null)
            {
                statusListener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * Assigned in onCreate; every inbound helper result and every outbound AudioCache broadcast
     * goes through it, so both stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Cache file that backs cache, "" until setCurrent runs. It is the default for SAVE_CACHE and
     * LOAD_CACHE without a FILENAME extra and is stamped into each download intent so results can
     * be matched back.
     */
    String currentFilename = "";
    /**
     * Built at construction with only the delete listener; onCreate adds the status listener,
     * setCurrent and mergeAndDelete replace the map, and onDestroy sets it to null.
     */
    AudioCacheMap cache = new AudioCacheMap(this.fileDeleteListener);

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks Android to call onRebind instead of onBind when clients bind again
        // after all have unbound.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a ServiceBinder over this instance, which lets bound clients call the
        // AudioCacheApi methods directly instead of sending intents.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must be assigned before any receiver is registered below and before cacheStatusListener
        // can fire, since both use it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26 on. The id "audio_cache" must match the one
        // passed to NotificationCompat.Builder in getNotificationBuilder, and the channel is low
        // importance, hidden on the lock screen, and has no badge, lights or vibration.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // Makes sure the status listener set next is placed on a map owned by this instance and
        // never on the shared AudioCacheMap.EMPTY.
        if(this.cache == null || this.cache == AudioCacheMap.EMPTY)
        {
            this.cache = new AudioCacheMap(this.fileDeleteListener);
        }

        // From here on, every status change in the map stamps changedTime and is broadcast.
        this.cache.statusListener = this.cacheStatusListener;

        // Each receiver is registered only while its field is null, and onDestroy nulls it after
        // unregistering, so a receiver is never registered twice on the manager. Both the filter
        // and the outgoing intents carry the DEFAULT category, which Android needs for a filter to
        // match an intent that lists it.
        if(this.downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev28.hymnplayer.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dalvitix.dev28.hymnplayer.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dalvitix.dev28.hymnplayer.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dalvitix.dev28.hymnplayer.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dalvitix.dev28.hymnplayer.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();

            this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
        }

        if(this.saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev28.hymnplayer.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dalvitix.dev28.hymnplayer.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dalvitix.dev28.hymnplayer.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();

            this.broadcastManager.registerReceiver(this.saverReceiver, filter);
            // Cleared along with registering the saver receiver so that no stale name makes
            // startSave skip a save.
            this.savingFilename = "";
        }

        if(this.loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev28.hymnplayer.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dalvitix.dev28.hymnplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dalvitix.dev28.hymnplayer.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dalvitix.dev28.hymnplayer.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();

            this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
            this.loadingFilename = "";
        }

        // Receives results from AudioCacheUpdater, which this service starts for finished
        // downloads stamped with a cache file other than the current one.
        if(this.updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev28.hymnplayer.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dalvitix.dev28.hymnplayer.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dalvitix.dev28.hymnplayer.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();

            this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Dispatches on the action string; an action matching no branch does nothing and still
        // returns START_NOT_STICKY.
        String action = intent.getAction();

        // START only brings the service up, which runs onCreate on first start.
        if(action.equals("com.dalvitix.dev28.hymnplayer.AudioCache.action.START"))
        {
            // nothing to do
        }
        else if(action.equals("com.dalvitix.dev28.hymnplayer.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.dalvitix.dev28.hymnplayer.extra.FILENAME");

            // A missing or empty FILENAME falls back to currentFilename; if that is empty too,
            // filename stays empty and startSave ignores it.
            if(filename == null || filename.length() == 0)
            {
                if(this.currentFilename != null && this.currentFilename.length() > 0)
                {
                    filename = this.currentFilename;
                }
            }

            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE always saves. With it true,
            // changedTime 500 and savedTime 500 skip the save, while changedTime 700 saves.
            if(!intent.getBooleanExtra("com.dalvitix.dev28.hymnplayer.extra.ONLY_IF_CHANGED", false) || this.hasUnsavedChanges())
            {
                this.save(filename);
            }
        }
        else if(action.equals("com.dalvitix.dev28.hymnplayer.AudioCache.action.LOAD_CACHE"))
        {
            // Same fallback as SAVE_CACHE; load then ignores an empty name and a name already
            // loading.
            String filename = intent.getStringExtra("com.dalvitix.dev28.hymnplayer.extra.FILENAME");

            if(filename == null || filename.length() == 0)
            {
                if(this.currentFilename != null && this.currentFilename.length() > 0)
                {
                    filename = this.currentFilename;
                }
            }

            this.load(filename);
        }
        else if(action.equals("com.dalvitix.dev28.hymnplayer.AudioCache.action.SET_ITEM"))
        {

        }
        else if(action.equals("com.dalvitix.dev28.hymnplayer.AudioCache.action.DOWNLOAD"))
        {
            // Extras map straight onto startDownload; OVERWRITE and AUTOPLAY default to false and
            // AUTOPLAY_INTENT may be absent, giving null.
            this.startDownload(intent.getStringExtra("com.dalvitix.dev28.hymnplayer.extra.FROM_URI"), intent.getBooleanExtra("com.dalvitix.dev28.hymnplayer.extra.OVERWRITE", false), intent.getBooleanExtra("com.dalvitix.dev28.hymnplayer.extra.AUTOPLAY", false), intent.getParcelableExtra("com.dalvitix.dev28.hymnplayer.extra.AUTOPLAY_INTENT"));
        }
        else if(action.equals("com.dalvitix.dev28.hymnplayer.AudioCache.action.DELETE"))
        {
            // The FROM_URI extra is the cache key that delete looks up in the map.
            this.delete(intent.getStringExtra("com.dalvitix.dev28.hymnplayer.extra.FROM_URI"));
        }

        // START_NOT_STICKY tells Android not to recreate the service after it is killed unless new
        // start intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * Saves the current map under currentFilename only when changedTime is newer than savedTime.
     * It runs when the count of owned downloads returns to zero and during onDestroy.
     */
    private void saveIfChanged()
    {
        if(this.hasUnsavedChanges())
        {
            this.startSave(this.currentFilename, this.cache);
        }
    }

    /**
     * Saves the current map under the given name whatever the change times are, subject to the
     * guards in startSave.
     */
    final void save(String filename)
    {
        this.startSave(filename, this.cache);
    }

    /**
     * Places the map in the static registry under filename, records the save as in flight with its
     * start time, then starts AudioCacheSaver with only the FILENAME extra. The result arrives
     * later at AudioCacheSaverReceiver.
     */
    private void startSave(String filename, AudioCacheMap map)
    {
        // Rejects an empty name, a null map and a repeat save of the name already saving. Starting
        // a save of another name overwrites savingFilename, after which results for the earlier
        // name are ignored by the saver receiver.
        if(filename != null && filename.length() > 0 && map != null && !filename.equals(this.savingFilename))
        {
            Intent myIntent = new Intent(this, AudioCacheSaver.class);
            registerMap(filename, map);
            myIntent.putExtra("com.dalvitix.dev28.hymnplayer.extra.FILENAME", filename);
            this.savingFilename = filename;
            // Stamped before the saver starts, so the later SAVED result can set savedTime to this
            // moment rather than to when the save finished.
            this.saveStartedTime = System.currentTimeMillis();
            // ContextCompat starts it as a foreground service on API 26 and later and as a plain
            // started service below that.
            ContextCompat.startForegroundService(this, myIntent);
        }
    }

    /**
     * Starts AudioCacheLoader for filename unless the name is empty or already loading. The LOADED
     * result is applied to the current map only if filename is still currentFilename when it
     * arrives, or is merged when it carries MERGE_AND_DELETE.
     */
    final void load(String filename)
    {
        if(filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename))
        {
            Intent myIntent = new Intent(this, AudioCacheLoader.class);
            myIntent.putExtra("com.dalvitix.dev28.hymnplayer.extra.FILENAME", filename);
            this.loadingFilename = filename;
            this.startService(myIntent);

            // Starting the load here satisfies a pending request for the same file, so it is
            // cleared and not started again after the next save.
            if(filename.equals(this.pendingFilename))
            {
                this.pendingFilename = "";
            }
        }
    }

    /**
     * Sets the private preference "notfound_" + filename to true in the "AudioCacheService"
     * preferences file, and does nothing for an empty or null name. apply() writes to disk
     * asynchronously.
     */
    private static void markNotFound(Context context, String filename)
    {
        if(filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if(editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Adds or replaces the entry for filename, or removes it when map is null; an empty or null
     * filename changes nothing.
     */
    public static void registerMap(String filename, AudioCacheMap map)
    {
        if(filename != null && filename.length() > 0)
        {
            if(mapsByFile == null)
            {
                mapsByFile = new ConcurrentHashMap<>();
            }

            if(map != null)
            {
                mapsByFile.put(filename, map);
            }
            else
            {
                mapsByFile.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty or null name, before the registry exists, or when no map is
     * registered under that name.
     */
    public static AudioCacheMap findMap(String filename)
    {
        AudioCacheMap result = null;

        if(filename != null && filename.length() > 0)
        {
            if(mapsByFile != null)
            {
                result = mapsByFile.get(filename);
            }
        }

        return result;
    }

    /**
     * Makes the map registered for filename current and attaches this service's listeners to it.
     * With no registered map, a fresh empty map is made current and registered and a load is
     * started. When that load's LOADED arrives for the current file, this method runs again with
     * merge true, so entries added meanwhile are merged into whatever map is registered by then.
     */
    final void setCurrent(String filename, boolean merge)
    {
        AudioCacheMap map = AudioCacheService.findMap(filename);

        if(map == null)
        {
            this.cache = new AudioCacheMap(this.fileDeleteListener);
            this.cache.statusListener = this.cacheStatusListener;
            registerMap(filename, this.cache);
            this.load(filename);
        }
        else
        {
            // Reattaches both listeners, because the registered map may still carry those of an
            // earlier service instance or none at all after onDestroy cleared them.
            map.deleteListener = this.fileDeleteListener;
            map.statusListener = this.cacheStatusListener;

            // With merge true, entries from the outgoing current map are merged into the
            // registered one; merging is skipped when both are the same object.
            if(merge && this.cache != null && map != this.cache)
            {
                map.mergeFrom(this.cache);
            }

            this.cache = map;
        }

        // Set last in both branches. The load started above reports back only later, and its
        // LOADED result is applied only if this name is still current then.
        this.currentFilename = filename;
    }

    // Merges the current cache into the map loaded from the given file, then deletes that file.
    private boolean mergeAndDelete(String filename)
    {
        // Refuses an empty name and the current file, so the file backing the current cache is
        // never deleted here. Returns false when no map is registered for filename, leaving
        // everything unchanged.
        if(filename != null && filename.length() > 0 && !filename.equals(this.currentFilename))
        {
            AudioCacheMap map = findMap(filename);

            if(map != null)
            {
                map.deleteListener = this.fileDeleteListener;
                map.statusListener = this.cacheStatusListener;

                // The other file's map receives the current entries and then becomes current,
                // re-registered under currentFilename, so the combined contents are saved under
                // the current name.
                if(map != this.cache && this.cache != null)
                {
                    map.mergeFrom(this.cache);
                }

                this.cache = map;
                registerMap(this.currentFilename, this.cache);

                // getFileStreamPath resolves the bare name inside the app's private files
                // directory.
                File file = this.getFileStreamPath(filename);
                String absolutePath = file.getAbsolutePath();

                if(file.exists())
                {
                    // FileDeleter runs asynchronously, and its result is not used; the steps below
                    // run without waiting for it.
                    new FileDeleter(new FileDeleter.DeleteCallback()
                    {
                        @Override
                        public final void onDeleted(boolean deleted)
                        {
                            // nothing to do
                        }
                    }).execute(absolutePath);
                }

                // Records the merged-away file as not found and drops its registry entry, so a
                // later findMap for that name returns null.
                markNotFound(this, filename);

                if(filename != null && filename.length() > 0 && mapsByFile != null)
                {
                    mapsByFile.remove(filename);
                }

                // A true result makes the loader receiver stamp changedTime and broadcast LOADED
                // for the merged file name.
                return true;
            }
        }

        return false;
    }

    /**
     * For example, changedTime 1000 and savedTime 900 give true. The SAVED result of a save
     * started at 1200 gives false until the next change.
     */
    private boolean hasUnsavedChanges()
    {
        return this.changedTime > this.savedTime;
    }

    /**
     * Creates the set on first use; adding a URI that is already present leaves it unchanged.
     */
    private void markDownloading(String filename)
    {
        if(downloadingFiles == null)
        {
            downloadingFiles = new ArraySet<>();
        }

        downloadingFiles.add(filename);
    }

    /**
     * False for a null URI and whenever the set is null, which it is whenever no download is
     * tracked.
     */
    final boolean isDownloading(String filename)
    {
        return downloadingFiles != null && filename != null && downloadingFiles.contains(filename);
    }

    /**
     * Same as startDownload with no overwrite, no autoplay and no autoplay intent, and it returns
     * its result.
     */
    public final boolean download(String fromUri)
    {
        return this.startDownload(fromUri, false, false, null);
    }

    /**
     * Builds one builder lazily on the "audio_cache" channel and reuses it. Each use sets its own
     * content text, and PROGRESS also sets the bar, before building, so every download shares one
     * ongoing notification that alerts only once.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if(this.notificationBuilder == null)
        {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already downloading, is already present on disk, or a download
     * was started; false for a null or empty URI, a null cache, or no connectivity. For example, a
     * URI not yet in the map with connectivity available goes QUEUED, starts FileDownloader and
     * returns true.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayPendingIntent)
    {
        boolean result = false;

        if(this.isDownloading(fromUri))
        {
            result = true;
        }
        else
        {
            if(this.cache != null && fromUri != null && fromUri.length() > 0)
            {
                // With overwrite false, the map's downloaded flag is trusted only if the file
                // still exists; a missing file falls through to a fresh download below.
                if(!overwrite && this.cache.isDownloaded(fromUri))
                {
                    final String fullPath = this.cache.getPath(fromUri);
                    File file = new File(fullPath);

                    if(file.exists())
                    {
                        // An existing file sets the status to READY and sends ALREADY_IN_CACHE
                        // with its path, and no download is started.
                        this.cache.setStatus(fromUri, CacheItem.Status.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.dalvitix.dev28.hymnplayer.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory("android.intent.category.DEFAULT");
                        intent.putExtra("com.dalvitix.dev28.hymnplayer.extra.FROM_URI", fromUri);
                        intent.putExtra("com.dalvitix.dev28.hymnplayer.extra.TO_PATH", fullPath);
                        this.broadcastManager.sendBroadcast(intent);
                        result = true;
                    }
                }

                // A download starts only when ConnectivityUtil.isAvailable returns true; otherwise
                // result stays false and the status is not touched.
                if(!result && ConnectivityUtil.isAvailable())
                {
                    result = true;
                    Notification notification = getNotificationBuilder().setContentText("").build();
                    // This increment is paired with one decrement in the download or updater
                    // receivers when the download ends. startForeground always uses the same
                    // notification id, so concurrent downloads share one notification.
                    this.activeDownloads++;
                    this.startForeground(R.id.audio_download_notification, notification);
                    // QUEUED until FileDownloader reports DOWNLOADING.
                    this.cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                    File folder = new File(this.cache.getFolder());
                    // The result of mkdirs is not checked; it returns false as well when the
                    // folder already exists.
                    folder.mkdirs();
                    String fileName = this.cache.makeFilename(fromUri);
                    // The new filename is stored before getPath is read for TO_PATH, so the path
                    // sent to FileDownloader is read after the assignment.
                    this.cache.setFilename(fromUri, fileName);
                    Intent myIntent = new Intent(this, FileDownloader.class);
                    myIntent.putExtra("com.dalvitix.dev28.hymnplayer.extra.FROM_URI", fromUri);
                    myIntent.putExtra("com.dalvitix.dev28.hymnplayer.extra.TO_PATH", this.cache.getPath(fromUri));
                    myIntent.putExtra("com.dalvitix.dev28.hymnplayer.extra.ACCEPT_HEADER", "audio/*");
                    myIntent.putExtra("com.dalvitix.dev28.hymnplayer.extra.AUTOPLAY", autoplay);
                    // Stamps the current cache file so FileDownloaderReceiver can tell whether the
                    // result belongs to the current map or must go to AudioCacheUpdater for
                    // another file.
                    myIntent.putExtra("com.dalvitix.dev28.hymnplayer.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                    myIntent.putExtra("com.dalvitix.dev28.hymnplayer.extra.TIMESTAMP", System.currentTimeMillis());

                    if(autoplayPendingIntent != null)
                    {
                        myIntent.putExtra("com.dalvitix.dev28.hymnplayer.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                    }

                    myIntent.putExtra("com.dalvitix.dev28.hymnplayer.extra.OVERWRITE", overwrite);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    myIntent.putStringArrayListExtra("com.dalvitix.dev28.hymnplayer.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    this.startService(myIntent);
                    // Marked after the service start, so a repeat call for the same URI returns
                    // true at once without starting a second download.
                    this.markDownloading(fromUri);
                }
            }
        }

        return result;
    }

    /**
     * The argument is a cache key looked up in the map. Returns true once the map says the file is
     * downloaded and connectivity is available, even though the outcome of the actual delete is
     * reported later by DELETED or ERROR broadcasts.
     */
    public final boolean delete(final String filename)
    {
        boolean result = false;

        if(this.cache != null && filename != null && filename.length() > 0)
        {
            // Nothing happens and false is returned while ConnectivityUtil.isAvailable is false.
            if(ConnectivityUtil.isAvailable())
            {
                if(this.cache.isDownloaded(filename))
                {
                    result = true;
                    final String fullPath = this.cache.getPath(filename);

                    // An empty or null path keeps result true but changes nothing.
                    if(fullPath != null && fullPath.length() > 0)
                    {
                        File file = new File(fullPath);
                        if(file.exists())
                        {
                            FileDeleter deleteTask = new FileDeleter(new FileDeleter.DeleteCallback()
                            {
                                @Override
                                public final void onDeleted(boolean deleted)
                                {
                                    // Runs after the asynchronous delete. Only a successful delete
                                    // clears the downloaded flag, sets READY and broadcasts
                                    // DELETED; a failure sends the ERROR broadcast with the path.
                                    if(deleted)
                                    {
                                        AudioCacheService.this.cache.setDownloaded(filename, false);
                                        AudioCacheService.this.cache.setStatus(filename, CacheItem.Status.READY);
                                        AudioCacheService.this.broadcastDeleted(filename, fullPath);
                                    }
                                    else
                                    {
                                        AudioCacheService.this.broadcastError(filename, AudioCacheService.this.getString(R.string.unable_to_delete_file, fullPath));
                                    }
                                }
                            });
                            deleteTask.execute(fullPath);
                        }
                        else
                        {
                            // The file is already gone, so the flags are reset at once and no
                            // DELETED broadcast is sent.
                            this.cache.setDownloaded(filename, false);
                            this.cache.setStatus(filename, CacheItem.Status.READY);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Falls back to CacheItem.empty() when there is no map, as after onDestroy.
     */
    public final CacheItem getItem(String fromUri)
    {
        CacheItem result;

        if(cache != null)
        {
            result = this.cache.getItem(fromUri);
        }
        else
        {
            result = CacheItem.empty();
        }

        return result;
    }

    /**
     * False when there is no map; otherwise whether the map holds an entry for the key.
     */
    public final boolean isTracked(String fromUri)
    {
        boolean result = false;

        if(cache != null)
        {
            result = this.cache.contains(fromUri);
        }

        return result;
    }

    /**
     * Reports only the map's downloaded flag, without checking the file on disk.
     */
    public final boolean hasFile(String fromUri)
    {
        boolean result = false;

        if(cache != null)
        {
            result = this.cache.isDownloaded(fromUri);
        }

        return result;
    }

    /**
     * Like setProgress and setStatus below, this does nothing when there is no map. A change that
     * alters status reaches cacheStatusListener and so stamps changedTime.
     */
    public final void setDownloaded(String fromUri, boolean hasFile)
    {
        if(cache != null)
        {
            this.cache.setDownloaded(fromUri, hasFile);
        }
    }

    public final void setProgress(String fromUri, int progress)
    {
        if(cache != null)
        {
            this.cache.setProgress(fromUri, progress);
        }
    }

    public final void setStatus(String fromUri, CacheItem.Status status)
    {
        if(cache != null)
        {
            this.cache.setStatus(fromUri, status);
        }
    }

    /**
     * Returns "" when there is no map.
     */
    public final String getPath(String fromUri)
    {
        String result = "";

        if(this.cache != null)
        {
            result = this.cache.getPath(fromUri);
        }

        return result;
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so helper results that arrive after this point,
        // including the result of the save started below, reach no receiver of this instance.
        if(this.downloaderReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if(this.saverReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }

        if(this.loaderReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }

        if(this.updaterReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Runs while cache is still set; startSave registers the map in the static registry, so
        // the map stays findable after cache is nulled below.
        this.saveIfChanged();

        if(this.cache != null)
        {
            // The map may stay in the static registry, so the listeners are removed to stop it
            // from calling into this destroyed service.
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }

        this.cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Sends DOWNLOADED with the key and the file's path; used both for downloads into the current
     * map and for updater results on other cache files.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.dalvitix.dev28.hymnplayer.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dalvitix.dev28.hymnplayer.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalvitix.dev28.hymnplayer.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends LOADED with the name of the file whose contents were applied or merged.
     */
    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.dalvitix.dev28.hymnplayer.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dalvitix.dev28.hymnplayer.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by load and save cancellations, so receivers get only the file name and cannot tell
     * which of the two was cancelled.
     */
    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.dalvitix.dev28.hymnplayer.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dalvitix.dev28.hymnplayer.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.dalvitix.dev28.hymnplayer.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dalvitix.dev28.hymnplayer.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalvitix.dev28.hymnplayer.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE; used where no file or message
     * is at hand.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.dalvitix.dev28.hymnplayer.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dalvitix.dev28.hymnplayer.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error with a message and the file or key it concerns.
     */
    final void broadcastError(String filename, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.dalvitix.dev28.hymnplayer.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dalvitix.dev28.hymnplayer.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.dalvitix.dev28.hymnplayer.extra.FILE", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Applies AudioCacheLoader results. A LOADED result either merges a file into the current
     * cache and deletes it, when MERGE_AND_DELETE is set, or becomes the current cache if it is
     * for currentFilename; LOADED results for other files are otherwise not applied.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.dalvitix.dev28.hymnplayer.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.dalvitix.dev28.hymnplayer.extra.FILENAME");
                boolean saveAndDelete = false;

                if(filename != null && filename.length() > 0)
                {
                    // The merge path sets saveAndDelete only when mergeAndDelete found a
                    // registered map for the file and the file is not the current one.
                    if(intent.getBooleanExtra("com.dalvitix.dev28.hymnplayer.extra.MERGE_AND_DELETE", false))
                    {
                        if(AudioCacheService.this.mergeAndDelete(filename))
                        {
                            saveAndDelete = true;
                        }
                    }
                    else if(filename.equals(AudioCacheService.this.currentFilename))
                    {
                        // merge true keeps entries added to the placeholder map while the load was
                        // running.
                        AudioCacheService.this.setCurrent(filename, true);

                        if(filename.equals(AudioCacheService.this.pendingFilename))
                        {
                            AudioCacheService.this.pendingFilename = "";
                        }

                        // Stamping changedTime makes the loaded state count as unsaved, so the
                        // next saveIfChanged writes it back under the current name.
                        AudioCacheService.this.changedTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        AudioCacheService.this.loadingFilename = "";
                    }
                }

                // After a merge the combined map is marked changed so it is saved under the
                // current file, and LOADED is sent with the name of the merged-away file.
                if(saveAndDelete)
                {
                    AudioCacheService.this.changedTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastLoaded(filename);
                }
            }
            else if("com.dalvitix.dev28.hymnplayer.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.dalvitix.dev28.hymnplayer.extra.FILENAME");

                // Only a cancel for the file currently loading is reported and clears
                // loadingFilename; others are ignored.
                if(filename != null && filename.equals(AudioCacheService.this.loadingFilename))
                {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            }
            else if("com.dalvitix.dev28.hymnplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.dalvitix.dev28.hymnplayer.extra.FILENAME");

                // A missing file on the merge path is only recorded in preferences and nothing is
                // broadcast; otherwise a missing file for the current load becomes a generic
                // error.
                if(intent.getBooleanExtra("com.dalvitix.dev28.hymnplayer.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    if(filename != null && filename.equals(AudioCacheService.this.loadingFilename))
                    {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }
            else if("com.dalvitix.dev28.hymnplayer.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.dalvitix.dev28.hymnplayer.extra.FILENAME");

                // Errors on the merge path are dropped without a broadcast; otherwise only an
                // error for the current load is reported.
                if(!intent.getBooleanExtra("com.dalvitix.dev28.hymnplayer.extra.MERGE_AND_DELETE", false))
                {
                    if(filename != null && filename.equals(AudioCacheService.this.loadingFilename))
                    {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Applies AudioCacheSaver results for the file in savingFilename and ignores the rest. Each of
     * the three outcomes clears savingFilename and then starts any pending load, so a pending load
     * waits until the save ends.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.dalvitix.dev28.hymnplayer.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.dalvitix.dev28.hymnplayer.extra.FILENAME");

                if(filename != null && filename.equals(AudioCacheService.this.savingFilename))
                {
                    // Taken when the save started, so a change stamped while the saver was still
                    // running compares newer, and hasUnsavedChanges reports true for it.
                    AudioCacheService.this.savedTime = AudioCacheService.this.saveStartedTime;
                    // Passes the result on under the AudioCache action with the same file name.
                    Intent nextIntent = new Intent();
                    nextIntent.setAction("com.dalvitix.dev28.hymnplayer.AudioCache.broadcast.SAVED");
                    nextIntent.addCategory("android.intent.category.DEFAULT");
                    nextIntent.putExtra("com.dalvitix.dev28.hymnplayer.extra.FILENAME", filename);
                    AudioCacheService.this.broadcastManager.sendBroadcast(nextIntent);
                    AudioCacheService.this.savingFilename = "";

                    if(AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0)
                    {
                        AudioCacheService.this.load(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            }
            else if("com.dalvitix.dev28.hymnplayer.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.dalvitix.dev28.hymnplayer.extra.FILENAME");

                if(filename != null && filename.equals(AudioCacheService.this.savingFilename))
                {
                    // A cancelled save is reported with its file name and leaves savedTime
                    // unchanged, so hasUnsavedChanges still reports the changes.
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";

                    if(AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0)
                    {
                        AudioCacheService.this.load(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            }
            else if("com.dalvitix.dev28.hymnplayer.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.dalvitix.dev28.hymnplayer.extra.FILENAME");

                if(filename != null && filename.equals(AudioCacheService.this.savingFilename))
                {
                    // A failed save sends a generic error without a message and leaves savedTime
                    // unchanged.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";

                    if(AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0)
                    {
                        AudioCacheService.this.load(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Applies FileDownloader results. A result counts for this service when it was stamped with
     * currentFilename or its key is tracked in the current map. Finished downloads stamped with
     * another cache file are also passed on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.dalvitix.dev28.hymnplayer.extra.AUDIO_CACHE_FILENAME");
            // A null or missing stamp never matches, so such results count only through the
            // cache.contains check.
            boolean filenameMatches = filename != null && filename.equals(currentFilename);

            if("com.dalvitix.dev28.hymnplayer.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.dalvitix.dev28.hymnplayer.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0)
                {
                    if(filenameMatches || cache.contains(fromUri))
                    {
                        String fullPath = intent.getStringExtra("com.dalvitix.dev28.hymnplayer.extra.TO_PATH");

                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Marks the URI even when the download was started outside this service,
                        // as long as the current map tracks it; its end will then also decrement
                        // activeDownloads, which is clamped at zero.
                        markDownloading(fromUri);
                        Intent nextIntent = new Intent();
                        nextIntent.setAction("com.dalvitix.dev28.hymnplayer.AudioCache.broadcast.DOWNLOADING");
                        nextIntent.addCategory("android.intent.category.DEFAULT");
                        nextIntent.putExtra("com.dalvitix.dev28.hymnplayer.extra.FROM_URI", fromUri);
                        nextIntent.putExtra("com.dalvitix.dev28.hymnplayer.extra.TO_PATH", fullPath);
                        broadcastManager.sendBroadcast(nextIntent);
                    }
                }
            }

            if("com.dalvitix.dev28.hymnplayer.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.dalvitix.dev28.hymnplayer.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0)
                {
                    if(filenameMatches || cache.contains(fromUri))
                    {
                        String fullPath = intent.getStringExtra("com.dalvitix.dev28.hymnplayer.extra.TO_PATH");

                        // The downloaded flag is set before the DOWNLOADED status, so listeners
                        // told of the status change already see the flag.
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        if(intent.getBooleanExtra("com.dalvitix.dev28.hymnplayer.extra.AUTOPLAY", false))
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalvitix.dev28.hymnplayer.extra.AUTOPLAY_INTENT");

                            if(autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch(PendingIntent.CanceledException exception)
                                {
                                    // do nothing
                                }
                            }
                        }

                        // Read before the URI is removed from downloadingFiles below, since after
                        // removal isDownloading would return false.
                        boolean ownedByService = filenameMatches || isDownloading(fromUri);

                        if(downloadingFiles != null)
                        {
                            downloadingFiles.remove(fromUri);

                            if(downloadingFiles.isEmpty())
                            {
                                downloadingFiles = null;
                            }
                        }

                        // Sent before the counter drops, so listeners hear of the file before any
                        // save or removal of the notification.
                        broadcastDownloaded(fromUri, fullPath);

                        if(ownedByService)
                        {
                            activeDownloads--;

                            if(activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                // stopForeground(true) also removes the shared download
                                // notification.
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs whether or not the block above matched, so a URI tracked in the current
                    // map but stamped with another cache file is recorded in both.
                    if(!filenameMatches)
                    {
                        String fullPath = intent.getStringExtra("com.dalvitix.dev28.hymnplayer.extra.TO_PATH");

                        // All three values must be present; a download with no cache filename
                        // stamped is not passed on.
                        if(filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && fullPath != null && !fullPath.isEmpty())
                        {
                            Intent nextIntent = new Intent("com.dalvitix.dev28.hymnplayer.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            // Copies every extra of the FileDownloader result, including any
                            // AUTOPLAY_INTENT, before the KEY and PATH extras the updater receiver
                            // reads are added.
                            nextIntent.putExtras(intent.getExtras());

                            // The block above has already fired the autoplay intent for a URI
                            // tracked in the current cache.
                            if(cache.contains(fromUri))
                            {
                                nextIntent.removeExtra("com.dalvitix.dev28.hymnplayer.extra.AUTOPLAY");
                            }

                            nextIntent.putExtra("com.dalvitix.dev28.hymnplayer.extra.AUDIO_CACHE_FILENAME", filename);
                            nextIntent.putExtra("com.dalvitix.dev28.hymnplayer.extra.KEY", fromUri);
                            nextIntent.putExtra("com.dalvitix.dev28.hymnplayer.extra.PATH", fullPath);
                            // The updater's result comes back to AudioCacheUpdaterReceiver, keyed
                            // by the KEY extra.
                            ContextCompat.startForegroundService(AudioCacheService.this, nextIntent);
                        }
                    }
                }
            }
            else if("com.dalvitix.dev28.hymnplayer.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.dalvitix.dev28.hymnplayer.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0)
                {
                    // Progress updates only the shared notification; the map's stored progress is
                    // not touched here.
                    if(filenameMatches || cache.contains(fromUri))
                    {
                        // Both counts default to 0 when the extras are absent.
                        long progressBytes = intent.getLongExtra("com.dalvitix.dev28.hymnplayer.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.dalvitix.dev28.hymnplayer.extra.TOTAL_BYTES", 0);
                        String fullPath = intent.getStringExtra("com.dalvitix.dev28.hymnplayer.extra.TO_PATH");
                        String fileName = "";

                        if(fullPath != null)
                        {
                            // Takes the text after the last '/', or failing that the last '\', as
                            // the notification text. For example "a/b/song.mp3" gives "song.mp3",
                            // a path with no separator is used whole, and a null path gives "".
                            int slashPos = fullPath.lastIndexOf('/');

                            if(slashPos < 0)
                            {
                                slashPos = fullPath.lastIndexOf('\\');
                            }

                            if(slashPos >= 0)
                            {
                                fileName = fullPath.substring(slashPos + 1);
                            }
                            else
                            {
                                fileName = fullPath;
                            }
                        }

                        Notification notification = getNotificationBuilder().setContentText(fileName).setProgress((int) totalBytes, (int) progressBytes, false).build();
                        // Reusing the id passed to startForeground replaces the foreground
                        // notification in place instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if("com.dalvitix.dev28.hymnplayer.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.dalvitix.dev28.hymnplayer.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0)
                {
                    if(filenameMatches || cache.contains(fromUri))
                    {
                        // Sets CANCELLED and, for an owned download, runs the same end-of-download
                        // bookkeeping as DOWNLOADED, without any broadcast of its own beyond the
                        // status change.
                        cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        boolean ownedByService = filenameMatches || isDownloading(fromUri);

                        if(ownedByService)
                        {
                            if(downloadingFiles != null)
                            {
                                downloadingFiles.remove(fromUri);

                                if(downloadingFiles.isEmpty())
                                {
                                    downloadingFiles = null;
                                }
                            }

                            activeDownloads--;

                            if(activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if("com.dalvitix.dev28.hymnplayer.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.dalvitix.dev28.hymnplayer.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0)
                {
                    if(filenameMatches || cache.contains(fromUri))
                    {
                        cache.setStatus(fromUri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.dalvitix.dev28.hymnplayer.extra.ERROR_MESSAGE");

                        // A non-empty message is forwarded with FILE set to the key; otherwise the
                        // generic error without a message is sent.
                        if(errorMessage != null && errorMessage.length() > 0)
                        {
                            Intent nextIntent = new Intent();
                            nextIntent.setAction("com.dalvitix.dev28.hymnplayer.AudioCache.broadcast.ERROR");
                            nextIntent.addCategory("android.intent.category.DEFAULT");
                            nextIntent.putExtra("com.dalvitix.dev28.hymnplayer.extra.ERROR_MESSAGE", errorMessage);
                            nextIntent.putExtra("com.dalvitix.dev28.hymnplayer.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(nextIntent);
                        }
                        else
                        {
                            broadcastError();
                        }

                        // Read before the URI leaves downloadingFiles, for the same reason as in
                        // DOWNLOADED.
                        boolean ownedByService = filenameMatches || isDownloading(fromUri);

                        if(ownedByService)
                        {
                            if(downloadingFiles != null)
                            {
                                downloadingFiles.remove(fromUri);

                                if(downloadingFiles.isEmpty())
                                {
                                    downloadingFiles = null;
                                }
                            }

                            activeDownloads--;

                            if(activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies AudioCacheUpdater results, keyed by the KEY extra. A URI not tracked in the current
     * map and stamped with another file was left in downloadingFiles by FileDownloaderReceiver, so
     * this is where that download's count is released, whether the update succeeded, was cancelled
     * or failed.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.dalvitix.dev28.hymnplayer.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.dalvitix.dev28.hymnplayer.extra.KEY");

                if(fromUri != null && fromUri.length() > 0)
                {
                    String fullPath = intent.getStringExtra("com.dalvitix.dev28.hymnplayer.extra.PATH");

                    // Fires the autoplay intent only when the result carries AUTOPLAY true and an
                    // AUTOPLAY_INTENT; FileDownloaderReceiver removed AUTOPLAY before the hand-off
                    // whenever the current map tracks the URI, since it had already fired there. A
                    // cancelled pending intent is ignored.
                    if(intent.getBooleanExtra("com.dalvitix.dev28.hymnplayer.extra.AUTOPLAY", false))
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalvitix.dev28.hymnplayer.extra.AUTOPLAY_INTENT");

                        if(autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch(PendingIntent.CanceledException exception)
                            {
                                // do nothing
                            }
                        }
                    }

                    // Both branches send DOWNLOADED; only a URI still counted here also goes
                    // through the end-of-download bookkeeping.
                    if(AudioCacheService.this.isDownloading(fromUri))
                    {
                        if(downloadingFiles != null)
                        {
                            downloadingFiles.remove(fromUri);

                            if(downloadingFiles.isEmpty())
                            {
                                downloadingFiles = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(fromUri, fullPath);
                        activeDownloads--;

                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        AudioCacheService.this.broadcastDownloaded(fromUri, fullPath);
                    }
                }
            }
            else if("com.dalvitix.dev28.hymnplayer.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.dalvitix.dev28.hymnplayer.extra.KEY");

                if(fromUri != null && fromUri.length() > 0)
                {
                    // A cancelled update sends nothing and only releases the download's count if
                    // this service still holds it.
                    if(AudioCacheService.this.isDownloading(fromUri))
                    {
                        if(downloadingFiles != null)
                        {
                            downloadingFiles.remove(fromUri);

                            if(downloadingFiles.isEmpty())
                            {
                                downloadingFiles = null;
                            }
                        }

                        activeDownloads--;

                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if("com.dalvitix.dev28.hymnplayer.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.dalvitix.dev28.hymnplayer.extra.KEY");

                if(fromUri != null && fromUri.length() > 0)
                {
                    // A failed update likewise sends nothing and only releases the count, so the
                    // map for the other cache file keeps whatever state it had.
                    if(AudioCacheService.this.isDownloading(fromUri))
                    {
                        if(downloadingFiles != null)
                        {
                            downloadingFiles.remove(fromUri);

                            if(downloadingFiles.isEmpty())
                            {
                                downloadingFiles = null;
                            }
                        }

                        activeDownloads--;

                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
