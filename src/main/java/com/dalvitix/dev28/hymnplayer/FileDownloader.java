package com.dalvitix.dev28.hymnplayer;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Receives download progress and relays each report as a progress broadcast for one request,
     * until it is cancelled.
     */
    private final class ProgressListener implements HttpHelper.DownloadCallback {
        private long totalBytes;
        private String fromUri;
        private Intent requestIntent;
        /**
         * Package-private so that onDestroy and onStartCommand can stop a running download through
         * this flag; volatile because they run on the main thread, not the worker thread.
         */
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getChunkThreshold() {
            // Five percent of the total, but never under 2097152 bytes: 100000000 total gives
            // 5000000, while 10000000 or an unset total of 0 gives 2097152.
            return Math.max((int) (totalBytes * .05), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean reportProgress(long progressBytes) {
            if (!cancelled) {
                FileDownloader.this.sendProgress(this.fromUri, this.totalBytes, progressBytes, this.requestIntent);
            }

            // Returns true once cancelled.
            return this.cancelled;
        }
    }

    // Manager used to send local broadcasts about the download status.
    LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
     * IntentService worker thread.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;

    volatile ProgressListener progressListener;

    // Required IntentService constructor
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Use the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Set both flags so a running download stops at its next progress report.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Received start notification.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                // Are we cancelling?
                if (action.equals("com.dalvitix.dev28.hymnplayer.FileDownloader.action.CANCEL")) {
                    String cancelFromUri = intent.getStringExtra("com.dalvitix.dev28.hymnplayer.extra.FROM_URI");
                    long cancelTimestamp = intent.getLongExtra("com.dalvitix.dev28.hymnplayer.extra.TIMESTAMP", 0);
                    // Ignore cancellation if it is targeted at a download older than the current one.
                    boolean matchesTime = (cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp);
                    // A null URI cancels whatever is running, and an empty one never matches.
                    // Otherwise the URI must equal the current download's, and the timestamps must
                    // match, where 0 on either side counts as a match.
                    if (cancelFromUri == null || (cancelFromUri.length() > 0 && cancelFromUri.equals(fromUri) && matchesTime)) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        // Reports the current download's URI, not the one from the cancel request.
                        sendCancelled(fromUri, intent);
                        stopSelf();
                    }
                }
            }
        }

        // Every intent, cancel requests included, is still passed on, and the superclass queues it
        // for onHandleIntent, which skips cancel requests.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @param intent The value passed to {@link android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.dalvitix.dev28.hymnplayer.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Already handled in onStartCommand.
            return;
        }

        // Stored in fields so onStartCommand can match cancel requests against the download in
        // progress.
        this.fromUri = intent.getStringExtra("com.dalvitix.dev28.hymnplayer.extra.FROM_URI");
        this.timestamp = intent.getLongExtra("com.dalvitix.dev28.hymnplayer.extra.TIMESTAMP", 0);
        final String toPath = intent.getStringExtra("com.dalvitix.dev28.hymnplayer.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.dalvitix.dev28.hymnplayer.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.dalvitix.dev28.hymnplayer.extra.UNACCEPTABLE_MIME_TYPES");
        // Existing files are replaced unless the caller passes false.
        final boolean overwrite = intent.getBooleanExtra("com.dalvitix.dev28.hymnplayer.extra.OVERWRITE", true);

        if (this.fromUri == null || toPath == null) {
            sendError(this.fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(
                this.fromUri,
                toPath,
                acceptHeader,
                unacceptableMimeTypes,
                overwrite,
                intent);

        // Check for the results and send the appropriate broadcast.
        if (cancelled) {
            sendCancelled(this.fromUri, intent);
        } else if (file != null) {
            // A null file here means downloadFile already broadcast an error.
            String path = file.getAbsolutePath();
            sendDownloaded(fromUri, path, intent);
        }
    }

    /**
     * Gets a remote file and saves it locally.
     *
     * @param fromUri   The URI to download.
     * @param toPath    Path of the file on the device. If a directory is given, the default filename
     *                  for the {@code fromUri} will be used.
     * @param overwrite Whether to overwrite an existing file.
     * @return The file on the device, or {@code null} if the download failed.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
        if (fromUri != null && toPath != null) {
            File file = new File(toPath);

            // Handle directories
            if (file.isDirectory()) {
                // Guesses the name from the URI alone, with no content-disposition or MIME type.
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (null == filename) {
                    // Not an IOException, so the catch below does not handle it.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                file = new File(file, filename);
            }

            // Check for existing file.
            if (!overwrite && file.exists()) {
                // Skip the download, but consider it successful.
                return file;
            }

            // Prevent the Wifi from sleeping while we download.
            final WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (null != wifiLock) {
                    // Not reference-counted, so a single release frees the lock however many times
                    // it was acquired.
                    wifiLock.setReferenceCounted(false);
                    try {
                        // A failed acquire is only logged, and the download continues without the
                        // lock.
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                String filePath = file.getAbsolutePath();
                // Notify that we are starting the download.
                sendDownloading(fromUri, filePath, requestIntent);

                // Listener for catching download progress events and broadcasting status.
                progressListener = new ProgressListener(fromUri, new Intent(requestIntent));
                // Uses timeouts of 30 and 60 seconds.
                HttpURLConnection connection = HttpHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                if (connection != null) {
                    if (unacceptableMimeTypes != null && HttpHelper.isUnacceptableContentType(connection, unacceptableMimeTypes)) {
                        // FileNotFoundException is an IOException, so this goes through the catch
                        // below: an error broadcast and a null result.
                        connection.disconnect();
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    HttpHelper.downloadToFile(connection, file, progressListener);
                }
                return file;
            } catch (IOException e) {
                e.printStackTrace();
                sendError(fromUri, e.getMessage(), requestIntent);
            } finally {
                // Checks isHeld because the acquire may have failed.
                if (null != wifiLock && wifiLock.isHeld()) wifiLock.release();
            }
        }
        return null;
    }

    /**
     * Broadcast cancellation message.
     *
     * @param fromUri URI of the origin.
     * @param intent  Initiating parent intent, which will be added to the broadcast as extra data.
     */
    private void sendCancelled(String fromUri, Intent intent) {
        Intent local = new Intent();
        local.setAction("com.dalvitix.dev28.hymnplayer.FileDownloader.broadcast.CANCELLED");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied first, so the FROM_URI written next replaces any value
        // under the same key.
        if (intent != null) local.putExtras(intent.getExtras());
        local.putExtra("com.dalvitix.dev28.hymnplayer.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(local);
    }

    /**
     * Broadcast download start message.
     *
     * @param fromUri   URI of the origin.
     * @param localPath Absolute path of the file on this device.
     * @param intent    Initiating parent intent, which will be added to the broadcast as extra data.
     */
    private void sendDownloading(String fromUri, String localPath, Intent intent) {
        Intent local = new Intent();
        local.setAction("com.dalvitix.dev28.hymnplayer.FileDownloader.broadcast.DOWNLOADING");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) local.putExtras(intent.getExtras());
        local.putExtra("com.dalvitix.dev28.hymnplayer.extra.FROM_URI", fromUri);
        local.putExtra("com.dalvitix.dev28.hymnplayer.extra.TO_PATH", localPath);
        broadcastManager.sendBroadcast(local);
    }

    /**
     * Broadcast progress message.
     *
     * @param fromUri       URI of the origin.
     * @param totalBytes    Total size of the download.
     * @param progressBytes Number of bytes downloaded so far.
     * @param intent        Initiating parent intent, which will be added to the broadcast as extra data.
     */
    private void sendProgress(String fromUri, long totalBytes, long progressBytes, Intent intent) {
        Intent local = new Intent();
        local.setAction("com.dalvitix.dev28.hymnplayer.FileDownloader.broadcast.PROGRESS");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) local.putExtras(intent.getExtras());
        local.putExtra("com.dalvitix.dev28.hymnplayer.extra.FROM_URI", fromUri);
        local.putExtra("com.dalvitix.dev28.hymnplayer.extra.PROGRESS_BYTES", progressBytes);
        local.putExtra("com.dalvitix.dev28.hymnplayer.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(local);
    }

    /**
     * Broadcast success message.
     *
     * @param fromUri   URI of the origin.
     * @param localPath Absolute path of the file on this device.
     * @param intent    Initiating parent intent, which will be added to the broadcast as extra data.
     */
    private void sendDownloaded(String fromUri, String localPath, Intent intent) {
        Intent local = new Intent();
        local.setAction("com.dalvitix.dev28.hymnplayer.FileDownloader.broadcast.DOWNLOADED");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) local.putExtras(intent.getExtras());
        local.putExtra("com.dalvitix.dev28.hymnplayer.extra.FROM_URI", fromUri);
        local.putExtra("com.dalvitix.dev28.hymnplayer.extra.TO_PATH", localPath);
        broadcastManager.sendBroadcast(local);
    }

    /**
     * Broadcast error message.
     *
     * @param fromUri      URI of the origin.
     * @param errorMessage Error description.
     * @param intent       Initiating parent intent, which will be added to the broadcast as extra data.
     */
    private void sendError(String fromUri, String errorMessage, Intent intent) {
        Intent local = new Intent();
        local.setAction("com.dalvitix.dev28.hymnplayer.FileDownloader.broadcast.ERROR");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) local.putExtras(intent.getExtras());
        local.putExtra("com.dalvitix.dev28.hymnplayer.extra.FROM_URI", fromUri);
        local.putExtra("com.dalvitix.dev28.hymnplayer.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(local);
    }
}
