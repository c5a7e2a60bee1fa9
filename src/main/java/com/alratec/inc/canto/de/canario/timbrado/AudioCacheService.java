package com.alratec.inc.canto.de.canario.timbrado;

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

/**
 * Downloads and stores audio. Request a download with the "download" method.
 * The state of the downloads is kept in cache maps, which are loaded and saved
 * by background services, and results are sent out as local broadcasts.
 */
public class AudioCacheService extends Service implements PlaylistLoader {

    // --- Initiate instance members
    private static Map<String, AudioCacheMap> maps;

    /**
     * An empty name means no named cache is selected yet. selectCache then merges the active
     * unnamed map into the first cache chosen instead of saving it.
     */
    private String currentFilename = ""; // empty by default!
    /*
     * Stores the filename that is being queued to be loaded after the current
     * save completes. If this field is blank, that means no switch is pending.
     */
    private String pendingFilename = "";

    /**
     * Empty means no save is outstanding. startSaving refuses to start a second save of the same
     * name until a SAVED, CANCELLED or ERROR result clears this.
     */
    private String savingFile; // the filePath to the last file being saved so we match broadcast responses
    /**
     * Empty means no load is outstanding. Loader results for CANCELLED, FILE_NOT_FOUND and ERROR
     * are only acted on when their filename matches this.
     */
    private String loadingFile; // the filePath to the last file being loaded so we can match broadcast responses

    /**
     * Reports the outcome of an item removal from any map this callback is attached to. A
     * successful delete goes out as DELETED, and a failed one as ERROR with a message naming the
     * file.
     */
    private AudioCacheMap.RemovalCallback removalCallback = (String uri, String deletedFilename, boolean deleted) -> {
        if(deleted) {
            broadcastDeleted(uri, deletedFilename);
            return;
        }
        //This is only a different case if the file failed to delete.
        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, deletedFilename));
    };

    /**
     * Map currently active.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(removalCallback);

    /**
     * Every status change stamps lastModifiedTime. That makes isModified() true until the next
     * SAVED result from the saver, so the next saveCurrentCache writes the map. The status travels
     * as the enum name, so receivers must parse it back with valueOf.
     */
    private PlaylistLoader.StatusListener statusChangeListener = (String item, CacheItem.CacheItemState status) -> {
        lastModifiedTime = System.currentTimeMillis();
        //receive status change from AudioCacheMap.
        Intent intent = new Intent();
        intent.setAction("com.alratec.inc.canto.de.canario.timbrado.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.STATUS", status.name());
        intent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.FILE", item);
        this.localBroadcastManager.sendBroadcast(intent);

        if(this.listener != null) {
            this.listener.onStatusChanged(item, status);
        }
    };

    LocalBroadcastManager localBroadcastManager; //local broadcast manager
    private PlaylistLoader.StatusListener listener;

    /*
     * When the map is saved and the save time is greater than modified time
     * then no changes have been made to the map and it doesn't need to be saved.
     */
    private long lastModifiedTime;
    /**
     * Only set when the saver reports SAVED for the file this service asked for. A cancelled or
     * failed save leaves the map counted as modified.
     */
    private long lastSavedTime;

    /**
     * URIs whose downloads this service counted in activeDownloads. Kept null while empty, so
     * every reader goes through isQueued(), which handles null. Service callbacks and local
     * broadcasts both run on the main thread, so the plain ArraySet is only touched from one
     * thread.
     */
    private Set<String> queuedDownloads;

    /**
     * Number of downloads started while in the foreground. When a queued download finishes, is
     * cancelled or fails and this drops to 0, the map is saved if modified and the foreground
     * notification is removed.
     */
    private int activeDownloads;

    //Load/Save/Download broadcast receivers where we accept events.
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Applies downloader events to the active map. An event is accepted when its
     * AUDIO_CACHE_FILENAME matches the current cache, or when the active map already tracks the
     * URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Receives download state messages from the FileDownloader and updates the cache map.
         * @param context
         * @param intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.alratec.inc.canto.de.canario.timbrado.extra.AUDIO_CACHE_FILENAME");
            // A missing filename extra gives false here. Such events are then accepted only for
            // URIs the active map tracks.
            boolean sameFilename = (audioCacheFilename != null && audioCacheFilename.equals(currentFilename));
            if("com.alratec.inc.canto.de.canario.timbrado.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                //don't process downloading files unless they are in the current cache
                String fromPath = intent.getStringExtra("com.alratec.inc.canto.de.canario.timbrado.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0 && (sameFilename || cacheMap.isTracked(fromPath))) {
                    String toPath = intent.getStringExtra("com.alratec.inc.canto.de.canario.timbrado.extra.TO_PATH");
                    cacheMap.setStatus(fromPath, CacheItem.CacheItemState.DOWNLOADING);
                    // Marks the URI as queued, so its later DOWNLOADED, CANCELLED or ERROR event
                    // decrements activeDownloads. This does not increment the counter itself.
                    markQueued(fromPath);

                    //broadcast that downloading has started
                    Intent retIntent = new Intent();
                    retIntent.setAction("com.alratec.inc.canto.de.canario.timbrado.AudioCache.broadcast.DOWNLOADING");
                    retIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    retIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.FROM_URI", fromPath);
                    retIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(retIntent);
                }
            }
            if ("com.alratec.inc.canto.de.canario.timbrado.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromPath = intent.getStringExtra("com.alratec.inc.canto.de.canario.timbrado.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0) {
                    //don't process downloaded files unless they are in the current cache
                    if (sameFilename || cacheMap.isTracked(fromPath)) {
                        String toPath = intent.getStringExtra("com.alratec.inc.canto.de.canario.timbrado.extra.TO_PATH");
                        cacheMap.setCached(fromPath, true);
                        cacheMap.setStatus(fromPath, CacheItem.CacheItemState.DOWNLOADED);

                        if (intent.getBooleanExtra("com.alratec.inc.canto.de.canario.timbrado.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.alratec.inc.canto.de.canario.timbrado.extra.AUTOPLAY_INTENT");

                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Read before the URI is removed from the set below. Otherwise isQueued
                        // would always be false here and the counter would never drop.
                        boolean queued = sameFilename || isQueued(fromPath);
                        if(queuedDownloads != null) {
                            queuedDownloads.remove(fromPath);
                            if(queuedDownloads.isEmpty()) {
                                queuedDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromPath, toPath);

                        // Only downloads counted by this service decrement the counter. The clamp
                        // keeps it at 0 if more completions arrive than were counted.
                        if(queued) {
                            activeDownloads--;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0; //error catch in case counter gets lost
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }

                    //start AudioCacheUpdater to move this to the requested map
                    if(!sameFilename) {
                        String addToPath = intent.getStringExtra("com.alratec.inc.canto.de.canario.timbrado.extra.TO_PATH");
                        // Without a target cache name, key or destination path the updater cannot
                        // record anything, so the event is dropped.
                        if(audioCacheFilename == null || audioCacheFilename.isEmpty() || fromPath == null || fromPath.isEmpty() || addToPath == null || addToPath.isEmpty()) {
                            return;
                        }

                        Intent addToExistingIntent = new Intent("com.alratec.inc.canto.de.canario.timbrado.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                        //pass on any extras
                        if(intent != null) {
                            // Copies every downloader extra, including AUTOPLAY and
                            // AUTOPLAY_INTENT. The updater's SAVED broadcast can then trigger
                            // autoplay in AudioCacheUpdaterReceiver.
                            addToExistingIntent.putExtras(intent.getExtras());
                        }

                        // Set after putExtras so these values override any copied extras with the
                        // same keys.
                        addToExistingIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                        addToExistingIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.KEY", fromPath);
                        addToExistingIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.PATH", addToPath);

                        ContextCompat.startForegroundService(AudioCacheService.this, addToExistingIntent);
                    }
                }
            } else if ("com.alratec.inc.canto.de.canario.timbrado.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.alratec.inc.canto.de.canario.timbrado.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (sameFilename || cacheMap.isTracked(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.alratec.inc.canto.de.canario.timbrado.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.alratec.inc.canto.de.canario.timbrado.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.alratec.inc.canto.de.canario.timbrado.extra.TO_PATH");

                    // The notification shows only the last path segment. For example,
                    // "/cache/audio/a1.mp3" gives "a1.mp3" and "C:\x\b.mp3" gives "b.mp3". A path
                    // without either separator is shown whole, and a missing path shows an empty
                    // text.
                    String filename = "";
                    if(toPath != null) {
                        int separatorIndex = toPath.lastIndexOf('/');
                        if (separatorIndex < 0) {
                            separatorIndex = toPath.lastIndexOf('\\');
                        }

                        if (separatorIndex >= 0) {
                            filename = toPath.substring(separatorIndex + 1);
                        } else {
                            filename = toPath;
                        }
                    }

                    //set the activity notification progress
                    Notification notification = getNotificationBuilder().setContentText(filename)
                            .setProgress((int)totalBytes, (int)progressBytes, false).build();
                    // Same id as startForeground in startDownload, so progress updates replace the
                    // foreground notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }

            } else if ("com.alratec.inc.canto.de.canario.timbrado.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromPath = intent.getStringExtra("com.alratec.inc.canto.de.canario.timbrado.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0 && (sameFilename || cacheMap.isTracked(fromPath))) {
                    cacheMap.setStatus(fromPath, CacheItem.CacheItemState.CANCELLED);

                    // Cancellation decrements the counter only for downloads this service counted,
                    // the same as DOWNLOADED.
                    if(sameFilename || isQueued(fromPath)) {
                        if(queuedDownloads != null) {
                            queuedDownloads.remove(fromPath);
                            if (queuedDownloads.isEmpty()) {
                                queuedDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0; //error catch in case counter gets lost
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.alratec.inc.canto.de.canario.timbrado.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromPath = intent.getStringExtra("com.alratec.inc.canto.de.canario.timbrado.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0 && (sameFilename || cacheMap.isTracked(fromPath))) {
                    cacheMap.setStatus(fromPath, CacheItem.CacheItemState.ERROR);

                    String errorMessage = intent.getStringExtra("com.alratec.inc.canto.de.canario.timbrado.extra.ERROR_MESSAGE");
                    // A downloader message is forwarded in the FILE extra. Without one, an ERROR
                    // with an empty FILE is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent retIntent = new Intent();
                        retIntent.setAction("com.alratec.inc.canto.de.canario.timbrado.AudioCache.broadcast.ERROR");
                        retIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        retIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(retIntent);
                    } else {
                        broadcastError();
                    }
                    if(sameFilename || isQueued(fromPath)) {
                        if(queuedDownloads != null) {
                            queuedDownloads.remove(fromPath);
                            if (queuedDownloads.isEmpty()) {
                                queuedDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0; //error catch in case counter gets lost
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receiver for saves.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Receives result messages from the AudioCacheSaver started by this service.
         * @param context
         * @param intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.alratec.inc.canto.de.canario.timbrado.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.alratec.inc.canto.de.canario.timbrado.extra.FILENAME");

                //only handle files we called for this service
                if(filename != null && filename.equals(savingFile)) {
                    lastSavedTime = System.currentTimeMillis();
                    Intent retIntent = new Intent();
                    retIntent.setAction("com.alratec.inc.canto.de.canario.timbrado.AudioCache.broadcast.SAVED");
                    retIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    retIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(retIntent);
                    savingFile = "";
                    // pendingFilename is cleared after startLoading has read it. startLoading also
                    // clears it when the names match.
                    if(pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if("com.alratec.inc.canto.de.canario.timbrado.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.alratec.inc.canto.de.canario.timbrado.extra.FILENAME");

                //only handle files we called for this service
                if(filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";

                    if(pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if("com.alratec.inc.canto.de.canario.timbrado.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.alratec.inc.canto.de.canario.timbrado.extra.FILENAME");

                //only handle files we called for this service
                if(filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";

                    if(pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /*
     * Receives broadcasts from service completion while the service was loading a playlist.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Receives result messages from the AudioCacheLoader started by this service.
         * @param context
         * @param intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.alratec.inc.canto.de.canario.timbrado.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.alratec.inc.canto.de.canario.timbrado.extra.FILENAME");

                //only handle files we called for this service
                if(filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.alratec.inc.canto.de.canario.timbrado.extra.MERGE_AND_DELETE", false);
                    // Merge path: the loaded file's map is folded together with the active map and
                    // adopted as the active map for currentFilename. The file is then deleted and
                    // never loaded again.
                    if(mergeAndDelete) {
                        //if this is the currently selected file, it doesn't need to be loaded.
                        if(filename.equals(currentFilename)) {
                            return;
                        }

                        AudioCacheMap loadedMap = getMap(filename); //pull from map registry

                        // The loaded map is looked up in the static registry by filename. If it is
                        // absent, nothing is merged and no LOADED is broadcast.
                        if(loadedMap == null) {
                            return;
                        }

                        // The adopted map reports through this service's callbacks from now on.
                        loadedMap.removalCallback = removalCallback;
                        loadedMap.statusListener = statusChangeListener;

                        //Combine the current map into the one we just loaded and then use that.
                        if(loadedMap != cacheMap && cacheMap != null) {
                            loadedMap.merge(cacheMap);
                        }

                        cacheMap = loadedMap;

                        // The registry entry for the current file now points at the merged map. A
                        // later save of currentFilename writes the combined contents.
                        registerMap(currentFilename, cacheMap); //fix the record of the current one in the pool

                        //delete the file we just loaded.
                        File file = getFileStreamPath(filename);
                        String path = file.getAbsolutePath();
                        if(file.exists()) {
                            // Deletion runs in the background, and its result is ignored.
                            new FileDeleteTask(success -> {
                            }).execute(path);
                        }

                        //mark it as missing so we don't try it a bunch of times
                        markNotFound(AudioCacheService.this, filename);

                        //remove this from registry, doesn't exist anymore
                        if(maps != null) {
                            maps.remove(filename);
                        }

                        // Marks the map as changed so the next saveCurrentCache writes the merged
                        // contents.
                        lastModifiedTime = System.currentTimeMillis();

                        broadcastLoaded(filename);
                        return;
                    }

                    //if it's the current filename, set it to the active cacheMap
                    if(filename.equals(currentFilename)) {
                        switchCache(filename, true);

                        if(filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }

                        lastModifiedTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else if("com.alratec.inc.canto.de.canario.timbrado.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.alratec.inc.canto.de.canario.timbrado.extra.FILENAME");
                if(filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if("com.alratec.inc.canto.de.canario.timbrado.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                //extract filename from intent and mark as not loadable
                String filename = intent.getStringExtra("com.alratec.inc.canto.de.canario.timbrado.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.alratec.inc.canto.de.canario.timbrado.extra.MERGE_AND_DELETE", false);
                // Missing merge sources are only flagged, so mergeCache stops asking for them. No
                // error is broadcast for them.
                if(mergeAndDelete) {
                    //if this doesn't exist, mark it...
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }

                if(filename != null && filename.equals(loadingFile)) {
                    //just broadcast the error
                    broadcastError();
                    loadingFile = "";
                }
            } else if("com.alratec.inc.canto.de.canario.timbrado.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.alratec.inc.canto.de.canario.timbrado.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.alratec.inc.canto.de.canario.timbrado.extra.MERGE_AND_DELETE", false);
                // Failed merges are silent. Unlike FILE_NOT_FOUND, the file is not flagged, so a
                // later mergeCache may try it again.
                if(mergeAndDelete) {
                    return;
                }

                if(filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /*
     * Receives broadcasts from the AudioCacheUpdater.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Receives result messages from the AudioCacheUpdater started by this service.
         * @param context
         * @param intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.alratec.inc.canto.de.canario.timbrado.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.alratec.inc.canto.de.canario.timbrado.extra.KEY");

                //only handle files we called for this service
                if(key != null && key.length() > 0) {
                    String toPath = intent.getStringExtra("com.alratec.inc.canto.de.canario.timbrado.extra.PATH");

                    if (intent.getBooleanExtra("com.alratec.inc.canto.de.canario.timbrado.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.alratec.inc.canto.de.canario.timbrado.extra.AUTOPLAY_INTENT");

                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Read before the key is removed below, for the same reason as in
                    // FileDownloaderReceiver.
                    boolean queued = isQueued(key);
                    if(queuedDownloads != null) {
                        queuedDownloads.remove(key);
                        if(queuedDownloads.isEmpty()) {
                            queuedDownloads = null;
                        }
                    }

                    broadcastDownloaded(key, toPath);

                    if(queued) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0; //error catch in case counter gets lost
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if("com.alratec.inc.canto.de.canario.timbrado.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.alratec.inc.canto.de.canario.timbrado.extra.KEY");

                //only handle files we called for this service
                if(key != null && key.length() > 0 && isQueued(key)) {
                    if(queuedDownloads != null) {
                        queuedDownloads.remove(key);
                        if(queuedDownloads.isEmpty()) {
                            queuedDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0; //error catch in case counter gets lost
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            } else if("com.alratec.inc.canto.de.canario.timbrado.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.alratec.inc.canto.de.canario.timbrado.extra.KEY");

                //only handle queued files
                if(key != null && key.length() > 0 && isQueued(key)) {
                    if(queuedDownloads != null) {
                        queuedDownloads.remove(key);
                        if(queuedDownloads.isEmpty()) {
                            queuedDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0; //error catch in case counter gets lost
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        //Android O specific setup
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id "audio_cache" must match the one used in getNotificationBuilder. Low
            // importance, with no lights, vibration or badge, and hidden on the lock screen, keeps
            // the ongoing download notification quiet.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A null or shared EMPTY map is replaced, so the active map is never EMPTY. Listeners
        // attached below can then not leak onto the shared instance.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            //initialize the cache map to avoid NPE issues
            cacheMap = new AudioCacheMap(removalCallback);
        }
        cacheMap.statusListener = statusChangeListener;

        //set up the local DownloaderReceiver listener if it isn't already set up...
        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alratec.inc.canto.de.canario.timbrado.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.alratec.inc.canto.de.canario.timbrado.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.alratec.inc.canto.de.canario.timbrado.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.alratec.inc.canto.de.canario.timbrado.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.alratec.inc.canto.de.canario.timbrado.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        //set up the local Saver listener if it isn't already set up...
        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alratec.inc.canto.de.canario.timbrado.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.alratec.inc.canto.de.canario.timbrado.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.alratec.inc.canto.de.canario.timbrado.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // A fresh receiver starts with no outstanding save, so the first startSaving is
                // not blocked.
                savingFile = "";
            }
        }

        //set up the local Loader listener
        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alratec.inc.canto.de.canario.timbrado.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.alratec.inc.canto.de.canario.timbrado.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.alratec.inc.canto.de.canario.timbrado.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.alratec.inc.canto.de.canario.timbrado.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Same as for savingFile: no outstanding load when the receiver is first
                // registered.
                loadingFile = "";
            }
        }

        //set up local Updater listener
        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alratec.inc.canto.de.canario.timbrado.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.alratec.inc.canto.de.canario.timbrado.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.alratec.inc.canto.de.canario.timbrado.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Handles the start, save, load, download and delete actions.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action are dereferenced directly.
        String action = intent.getAction();
        if (action.equals("com.alratec.inc.canto.de.canario.timbrado.AudioCache.action.START")) {
        } else if (action.equals("com.alratec.inc.canto.de.canario.timbrado.AudioCache.action.SAVE_CACHE")) {
            //serialization
            String saveFilename = intent.getStringExtra("com.alratec.inc.canto.de.canario.timbrado.extra.FILENAME");
            // When neither an explicit name nor a current file is set, the name stays empty and
            // startSaving ignores it.
            if(saveFilename == null || saveFilename.length() == 0) {
                //use internal filename if we are not saving to a different one
                if(currentFilename != null && currentFilename.length() > 0) {
                    saveFilename = currentFilename;
                }
            }

            // With ONLY_IF_CHANGED, the save is skipped unless a status change or merge happened
            // after the last SAVED.
            if(!intent.getBooleanExtra("com.alratec.inc.canto.de.canario.timbrado.extra.ONLY_IF_CHANGED", false) || isModified()) {
                saveCache(saveFilename);
            }
        } else if (action.equals("com.alratec.inc.canto.de.canario.timbrado.AudioCache.action.LOAD_CACHE")) {
            // get filename from intent, if not there then leave as is...
            String cacheLoadFilename = intent.getStringExtra("com.alratec.inc.canto.de.canario.timbrado.extra.FILENAME");
            if((cacheLoadFilename == null || cacheLoadFilename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                //use current filename is not there.
                cacheLoadFilename = currentFilename;
            }

            // startLoading ignores empty names and names already being loaded.
            startLoading(cacheLoadFilename);
        } else if (action.equals("com.alratec.inc.canto.de.canario.timbrado.AudioCache.action.SET_ITEM")) {
            //ignore for now
        } else if (action.equals("com.alratec.inc.canto.de.canario.timbrado.AudioCache.action.DOWNLOAD")) {
            String fromPath = intent.getStringExtra("com.alratec.inc.canto.de.canario.timbrado.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.alratec.inc.canto.de.canario.timbrado.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.alratec.inc.canto.de.canario.timbrado.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.alratec.inc.canto.de.canario.timbrado.extra.AUTOPLAY_INTENT");
            startDownload(fromPath, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.alratec.inc.canto.de.canario.timbrado.AudioCache.action.DELETE")) {
            //get file path from intent
            String fromPath = intent.getStringExtra("com.alratec.inc.canto.de.canario.timbrado.extra.FROM_URI");
            deleteCache(fromPath);
        }

        // START_NOT_STICKY: if the process is killed, the service is not restarted until something
        // starts it again.
        return Service.START_NOT_STICKY;
    }

    /**
     * Makes filename the active cache. filename must be non-null, and an empty name is ignored.
     * Reselecting the current file does nothing. With no current file, the active map is merged
     * into the chosen one. Otherwise the current map is registered and saved before the switch,
     * without merging.
     */
    public final void selectCache(String filename) {
        if(filename.length() > 0) {
            if (cacheMap != null) {
                //running a service against the same file name, just ignore
                if (filename.equals(currentFilename)) {
                    return;
                }

                //if there's no current cache, put the new cache in and merge the current map into it
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }

                //put current cache into map registry and save it
                registerMap(currentFilename, cacheMap);
                saveCache(currentFilename);
            }

            // When cacheMap is null, the current map is neither registered nor saved before
            // switching.
            switchCache(filename, false); //put new cache in
        }
    }

    /**
     * Asks the loader to merge filename into the current cache and then delete it. Files flagged
     * by markNotFound and the current file itself are skipped. loadingFile is not set, so this
     * does not block a normal load of the same name.
     */
    public final void mergeCache(String filename) {
        if(filename.length() > 0) {
            //if this doesn't exist already, try loading it in the background
            boolean fileNotFound = false;
            if(filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if(prefs != null) {
                    // The key format must match markNotFound: "notfound_" + filename.
                    fileNotFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if(!fileNotFound && !filename.equals(currentFilename)) {
                //load the child route by filename and combine the contents so they can switch over and back
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.FILENAME", filename); //track filename so the receiver knows whats coming back
                loadIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    /**
     *
     * @param merge If true, the current active cacheMap is merged into the map already registered for filename.
     */
    private void switchCache(String filename, boolean merge) {
        // check the map registry for an existing map...
        AudioCacheMap registeredMap = getMap(filename); //pull from map registry

        // if there isn't one existing, create it from the map...
        if (registeredMap == null) {
            // With no registered map, an empty map becomes active right away and the load fills it
            // later. The LOADED handler then merges this map into the loaded one.
            cacheMap = new AudioCacheMap(removalCallback);
            cacheMap.statusListener = statusChangeListener;
            registerMap(filename, cacheMap); // add to map registry

            //try loading the map
            startLoading(filename);
        } else { // if something exists in the map, make that active...
            registeredMap.removalCallback = removalCallback;
            registeredMap.statusListener = statusChangeListener;

            //Combine the current map into the one we just loaded and then use that.
            if(merge && cacheMap != null && registeredMap != cacheMap) {
                registeredMap.merge(cacheMap);
            }

            cacheMap = registeredMap;
        }
        // Set after startLoading. The loader's LOADED result is delivered as a later broadcast,
        // and it is compared against this name.
        currentFilename = filename;
    }

    /**
     * Checks the map registry to see if a map is there and returns that.
     * @param filename
     * @return Map, or null if one doesn't exist.
     */
    public static AudioCacheMap getMap(String filename) {
        // Null or empty names and an uninitialised registry all give null.
        if(filename != null && filename.length() > 0 && maps != null) {
            return maps.get(filename);
        }
        return null;
    }

    /**
     * A static registry shared by all instances in the process, created on first registration.
     * Passing a null map removes the entry, and null or empty names are ignored.
     */
    public static void registerMap(String filename, AudioCacheMap cacheMap) {
        if(filename != null && filename.length() > 0) {
            if(maps == null) {
                //initialize the map registry
                maps = new ConcurrentHashMap<>();
            }

            if(maps != null) {
                if(cacheMap != null) {
                    maps.put(filename, cacheMap);
                } else {
                    maps.remove(filename);
                }
            }
        }
    }

    /**
     * Starts a service that saves the cacheMap to a file.
     * @param filename
     */
    private void saveCache(String filename) {
        //start the AudioCacheSaver service...
        startSaving(filename, cacheMap);
    }

    /**
     * Writes the active map under currentFilename, but only if it changed after the last
     * successful save.
     */
    private void saveCurrentCache() {
        if(isModified()) {
            startSaving(currentFilename, cacheMap);
        }
    }

    private boolean isModified() {
        return (lastModifiedTime > lastSavedTime);
    }


    /**
     * Starts a service to save a cache map based on the filename. The map
     * is added to the map registry before it is saved.
     *
     * @param filename
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        // The saver is given only the filename, so the map is registered under that name before
        // the saver starts. A save of a different name replaces savingFile, and only the latest
        // save's result is then matched.
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            //don't start a new save for an existing save operation
            if (!filename.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerMap(filename, cacheMap);

                intent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.FILENAME", filename);
                savingFile = filename; //block additional AudioCacheSaver services from being kicked off

                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Starts the AudioCacheLoader for the filename unless that file is already being loaded.
     * @param filename
     */
    final void startLoading(String filename) {
        // Guards against starting a second loader for the file already being loaded. A different
        // name replaces loadingFile, and only its results are matched.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.FILENAME", filename);
            loadingFile = filename; //track the file so the receiver can match the result
            startService(intent);

            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Checking to cancel files in the queue or currently in progress.
     *
     * @param fromPath
     */
    public final void cancelDownload(String fromPath) {
        // Only QUEUED or DOWNLOADING items are cancelled. The outcome arrives later as the
        // downloader's CANCELLED broadcast.
        if(cacheMap != null && fromPath != null && fromPath.length() > 0) {
            CacheItem.CacheItemState status = cacheMap.getStatus(fromPath);
            if(status == CacheItem.CacheItemState.QUEUED || status == CacheItem.CacheItemState.DOWNLOADING) {
                //send CANCEL action through intent, which will set the timestamp so the download knows it should stop
                Intent intent = new Intent("com.alratec.inc.canto.de.canario.timbrado.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.FROM_URI", fromPath);
                intent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * The parameter is the item's source URI, not a cache file. Returns true whenever the active
     * map has the item, before the background delete has finished. Its outcome is broadcast later
     * as DELETED or ERROR.
     */
    public final boolean deleteCache(String fromPath) {
        if (cacheMap != null && fromPath != null && fromPath.length() > 0 && StorageHelper.isAvailable()) {
            if (cacheMap.hasItem(fromPath)) {
                String filePath = cacheMap.getFilePath(fromPath);

                //make sure there is a file path set
                if (filePath != null && filePath.length() > 0) {
                    //delete it if it's there
                    File file = new File(filePath);
                    if (file.exists()) {
                        new FileDeleteTask(success -> {
                            if(success) {
                                cacheMap.setCached(fromPath, false);
                                cacheMap.setStatus(fromPath, CacheItem.CacheItemState.READY);
                                broadcastDeleted(fromPath, filePath);
                            }
                            else {
                                broadcastErrorMessage(fromPath, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }).execute(filePath);
                    }
                    else {
                        //it's not on the device, make sure (again)
                        cacheMap.setCached(fromPath, false);
                        cacheMap.setStatus(fromPath, CacheItem.CacheItemState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Cleared before saveCurrentCache below, so an unanswered save of the same file cannot
            // block this final save. Its result arrives after the receivers are unregistered and
            // is not handled here.
            savingFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The final save must run before the map is detached. The map stays in the static registry
        // through startSaving, so a later instance can still find it.
        saveCurrentCache();
        if(cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.removalCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind on the next bind.
        return true;
    }

    final boolean isQueued(String fromPath) {
        return (queuedDownloads != null && fromPath != null && queuedDownloads.contains(fromPath));
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder is created once and reused. Content text and progress set by one update
        // remain until overwritten.
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }

        return notificationBuilder;
    }

    /**
     * Starts downloading a file into the current cache map with the FileDownloader.
     * If the file is already in the cache, the response is broadcast right away.
     *
     * @param autoplayIntent Sent after the download when autoplay is set.
     * @param fromPath
     */
    public final boolean startDownload(String fromPath, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        //ignore if we are already downloading it
        if(isQueued(fromPath)) {
            return true;
        }

        //always start this service in the foreground
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        if(cacheMap != null && fromPath != null && fromPath.length() > 0) {
            // A recorded item whose file no longer exists falls through and is downloaded again.
            if (!overwrite && cacheMap.hasItem(fromPath)) {
                //file was already downloaded
                String filePath = cacheMap.getFilePath(fromPath);
                File file = new File(filePath);
                //double-check that the file actually exists.
                if(file.exists()) {
                    //set this cache item as ready, the file download step is already done!
                    cacheMap.setStatus(fromPath, CacheItem.CacheItemState.READY);

                    //send the broadcast that the download already exists now...
                    Intent intent = new Intent();
                    intent.setAction("com.alratec.inc.canto.de.canario.timbrado.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.FROM_URI", fromPath);
                    intent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.TO_PATH", filePath);
                    localBroadcastManager.sendBroadcast(intent);

                    if (autoplay && autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }

                    //done
                    return true;
                }
            }

            if(StorageHelper.isAvailable()) {
                cacheMap.setStatus(fromPath, CacheItem.CacheItemState.QUEUED);

                //determine pathname we are saving to
                File dirFile = new File(cacheMap.getDirectory());
                // The cache directory may not exist yet. The downloader writes to the path created
                // below.
                dirFile.mkdirs();
                String newFilePath = cacheMap.createFilePath(fromPath);

                cacheMap.setFilePath(fromPath, newFilePath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.FROM_URI", fromPath);
                intent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.TO_PATH", cacheMap.getFilePath(fromPath));
                intent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.AUTOPLAY", autoplay);
                // FileDownloaderReceiver compares this against currentFilename. If another cache
                // is selected before the download finishes, the result goes through
                // AudioCacheUpdater to this file's map.
                intent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.AUDIO_CACHE_FILENAME", currentFilename); //track this so we know what cache map to update after download
                intent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null) {
                    intent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.OVERWRITE", false);

                //don't accept html responses as audio
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                // Servers that answer with an HTML page instead of audio are listed as
                // unacceptable.
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.alratec.inc.canto.de.canario.timbrado.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // Counted only once the downloader is started. A queued download decrements the
                // counter again when it reports DOWNLOADED, CANCELLED or ERROR.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                // Queued after the downloader is started. The downloader's broadcasts are
                // delivered later on the main thread, so they find the URI already queued.
                markQueued(fromPath);
                return true;
            }
        }

        return false;
    }

    public final boolean download(String uri) {
        return startDownload(uri, false, false, null);
    }

    private void markQueued(String fromPath) {
        if(queuedDownloads == null) {
            queuedDownloads = new ArraySet<>();
        }
        queuedDownloads.add(fromPath);
    }

    public final CacheItem getCacheItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }
        // With no active map, a placeholder item is returned instead of null.
        return CacheItem.empty();
    }

    /**
     * Check if the current cache map knows about this file...
     *
     * @param uri
     * @return True if file is tracked by the current cache map.
     */
    public final boolean hasCacheItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.isTracked(uri);
        }
        return false;
    }

    /**
     * Check if we have downloaded this uri.
     *
     * @param uri
     * @return True if file is in the cache map
     */
    public final boolean hasItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.hasItem(uri);
        }
        return false;
    }

    public final void setCached(String fromPath, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(fromPath, cached);
        }
    }

    public final void setProgress(String fromPath, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromPath, progress);
        }
    }

    public final void setState(String fromPath, CacheItem.CacheItemState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromPath, status);
        }
    }

    public final String getFilePath(String fromPath) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(fromPath);
        }
        // Empty string, not null, when there is no active map.
        return "";
    }//getFilePath

    /**
     * @return Full path of a file name kept in a CacheItem.
     */
    public final String getCacheFilePath(String fileName) {
        if (cacheMap != null) {
            return new File(cacheMap.getDirectory(), fileName).getAbsolutePath();
        }
        return "";
    }

    /**
     * Local broadcast messages below
     */

    final void broadcastDownloaded(String fromPath, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.alratec.inc.canto.de.canario.timbrado.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.FROM_URI", fromPath);
        intent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.alratec.inc.canto.de.canario.timbrado.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.alratec.inc.canto.de.canario.timbrado.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast when a file has been removed from a cache map.
     * @param fromPath
     */
    final void broadcastDeleted(String fromPath, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.alratec.inc.canto.de.canario.timbrado.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.FROM_URI", fromPath);
        intent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.alratec.inc.canto.de.canario.timbrado.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is sent as an empty string, not omitted, so receivers reading it get no null.
        intent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromPath, String message) {
        Intent intent = new Intent();
        intent.setAction("com.alratec.inc.canto.de.canario.timbrado.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.FILE", fromPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Persists a flag that makes mergeCache skip this file. The key must match the one read in
     * mergeCache. Null or empty names are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            //flag the file as not found
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if(edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }
}
