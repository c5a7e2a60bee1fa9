/*
 * An IntentService that downloads one URL per queued request into a file and reports each stage by
 * local broadcast. On the worker thread, onHandleIntent records the request's URI and timestamp
 * and calls downloadFile. downloadFile resolves a directory to a guessed file name, holds a wifi
 * lock and hands the transfer to HttpDownloader with a ProgressNotifier. Cancel intents are
 * matched in onStartCommand on the main thread, which sets the shared volatile flag and the
 * notifier's flag. After the transfer, the worker reads that flag to choose between a cancelled
 * and a downloaded broadcast. Each broadcast carries the request's extras plus its own fields.
 */
package com.alratec.inc.canto.de.canario.timbrado;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    // Action constants
    public static final String ACTION_CANCEL = "com.alratec.inc.canto.de.canario.timbrado.FileDownloader.action.CANCEL";

    // Extra constants
    public static final String EXTRA_FROM_URI = "com.alratec.inc.canto.de.canario.timbrado.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.alratec.inc.canto.de.canario.timbrado.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.alratec.inc.canto.de.canario.timbrado.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.alratec.inc.canto.de.canario.timbrado.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.alratec.inc.canto.de.canario.timbrado.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.alratec.inc.canto.de.canario.timbrado.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.alratec.inc.canto.de.canario.timbrado.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.alratec.inc.canto.de.canario.timbrado.extra.ERROR_MESSAGE";
    public static final String EXTRA_TIMESTAMP = "com.alratec.inc.canto.de.canario.timbrado.extra.TIMESTAMP";

    // Broadcast constants
    public static final String BROADCAST_CANCELLED = "com.alratec.inc.canto.de.canario.timbrado.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.alratec.inc.canto.de.canario.timbrado.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_DOWNLOADING = "com.alratec.inc.canto.de.canario.timbrado.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.alratec.inc.canto.de.canario.timbrado.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.alratec.inc.canto.de.canario.timbrado.FileDownloader.broadcast.DOWNLOADED";

    /**
     * Set in onCreate; every broadcast goes through it, so results reach receivers in this app's
     * process.
     */
    LocalBroadcastManager broadcastManager;
    // Cancelled flag is volatile as it is set from another thread than the one downloading
    private volatile boolean cancelled;
    /**
     * Together with fromUri, this records the request currently being handled, so onStartCommand
     * can match cancel requests against it.
     */
    private volatile long timestamp;
    private volatile String fromUri;
    /**
     * Replaced on each download; the cancel paths set its flag too, and its onProgress return
     * value passes that flag to HttpDownloader.
     */
    ProgressNotifier progressNotifier;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags are set before super.onDestroy so a transfer still running sees the cancellation.
        this.cancelled = true;
        if (this.progressNotifier != null) {
            this.progressNotifier.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel request sets the cancelled status here so that the download
        // currently in progress stops and is reported as cancelled.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    // A missing timestamp defaults to 0, which timestampOK treats as matching any
                    // request.
                    final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                    // This isn't foolproof. If the timestamp is valid and older than the
                    // current one then it will be ignored. However the timestamp update
                    // could happen before we get here, and would end up cancelling
                    // the most recent update.
                    boolean timestampOK = (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp);

                    // A null URI cancels whatever is running; otherwise the URI must be non-empty
                    // and equal the current one. For example, with a current timestamp of 200, a
                    // cancel stamped 150 is ignored, while 0, 200 or 250 cancels.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOK)) {
                        cancelled = true;
                        if (progressNotifier != null) {
                            progressNotifier.cancelled = true;
                        }
                        stopSelf();
                    }
                }
            }
        }

        // super still queues every intent, including cancels, which is why onHandleIntent returns
        // early for ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand and has nothing to download.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // IntentService handles queued intents one at a time, so these fields describe the request
        // now being processed.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        File downloadedFile = null;

        if (fromUri != null && toPath != null) {
            downloadedFile = this.downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // The cancelled flag is checked first, so a cancelled request reports only CANCELLED
            // even if a file was written.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (downloadedFile != null) {
                String downloadedPath = downloadedFile.getAbsolutePath();

                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_DOWNLOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcast.putExtras(intent.getExtras());
                }
                broadcast.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
                broadcast.putExtra(FileDownloader.EXTRA_TO_PATH, downloadedPath);
                this.broadcastManager.sendBroadcast(broadcast);
            }
        } else {
            // Sent when either the source URI or the destination path is missing.
            broadcastError(this.fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Returns the destination file on success, or the existing file when overwrite is off. Returns
     * null after an IOException, once the error is broadcast. The IllegalArgumentException for an
     * unguessable name is not caught here.
     */
    private File downloadFile(String fromUri, String toPath,
                              String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite,
                              Intent intent) {
        File downloadedFile = null;

        if (fromUri != null && toPath != null) {
            File destFile = new File(toPath);
            // For a directory target, the name comes from the URL, so a URL ending in a file name
            // saves that name inside the directory.
            if (destFile.isDirectory()) {
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName == null) {
                    //The file name could not be determined, which may suggest the URL
                    //is not usable in practice
                    throw new IllegalArgumentException(
                            getString(R.string.unable_to_determine_filename));
                }
                destFile = new File(destFile, fileName);
            }

            // An existing file is returned without a DOWNLOADING broadcast, so onHandleIntent goes
            // straight to DOWNLOADED.
            if (!overwrite && destFile.exists()) {
                return destFile;
            }

            // need to acquire a lock on the wifi. Otherwise if the screen shuts off
            // during a larger file transfer, then Android drops the connection.
            WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Without reference counting, the single release in finally frees the lock
                    // however it was acquired.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        // Ignore error - do not acquire lock
                        e.printStackTrace();
                    }
                }
                String destPath = destFile.getAbsolutePath();
                Intent progress = new Intent();
                progress.setAction(BROADCAST_DOWNLOADING);
                progress.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    progress.putExtras(intent.getExtras());
                }
                progress.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
                progress.putExtra(FileDownloader.EXTRA_TO_PATH, destPath);
                // DOWNLOADING is sent before the transfer starts and carries the resolved
                // destination path, not the requested one.
                this.broadcastManager.sendBroadcast(progress);
                // The notifier gets its own copy of the request intent to read extras from on
                // every progress broadcast.
                progressNotifier = new ProgressNotifier(fromUri, new Intent(intent));
                HttpDownloader.download(fromUri, destFile, acceptHeader, unacceptableMimeTypes, progressNotifier);

                // Reached only when HttpDownloader returns without an IOException; onHandleIntent
                // still judges cancellation separately.
                downloadedFile = destFile;
            } catch (IOException e) {
                e.printStackTrace();
                // The null result that follows means onHandleIntent sends no DOWNLOADED broadcast
                // for this request.
                broadcastError(fromUri, e.getMessage(), intent);
            } finally {
                // Release the wifi lock once the download is finished
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }

        return downloadedFile;
    }

    /**
     * The request's extras are copied first, so the EXTRA_FROM_URI put afterwards replaces any
     * copied value.
     */
    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The message comes from the caller and can be null, as when an IOException carries no
     * message.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(FileDownloader.EXTRA_ERROR_MESSAGE, errorMessage);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * One notifier per download: HttpDownloader supplies the total size, asks for the chunk size
     * and reports progress. The notifier turns each report into a PROGRESS broadcast.
     */
    private final class ProgressNotifier implements HttpDownloader.ProgressListener {
        private String fromUri;
        private long totalBytes;
        private Intent intent;
        boolean cancelled;

        ProgressNotifier(String fromUri, Intent intent) {
            super();
            this.fromUri = fromUri;
            this.intent = intent;
        }

        /**
         * @return default chunk size, currently at least 2MB or 5% of the total file
         * size, whichever is larger
         */
        @Override
        public final int getChunkSize() {
            // With 100 MB total, 5% is 5 MB, which beats the 2 MB floor; with 10 MB total, 5% is
            // 0.5 MB, so 2 MB is used. Before setTotalBytes runs, totalBytes is 0 and the floor
            // applies.
            return Math.max((int) (totalBytes * .05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no further progress is broadcast.
            if (!cancelled) {
                Intent progress = new Intent();
                progress.setAction(BROADCAST_PROGRESS);
                progress.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    progress.putExtras(this.intent.getExtras());
                }
                progress.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
                progress.putExtra(FileDownloader.EXTRA_PROGRESS_BYTES, progressBytes);
                progress.putExtra(FileDownloader.EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(progress);
            }
            // The cancelled flag is returned to HttpDownloader.
            return cancelled;
        }
    }
}
