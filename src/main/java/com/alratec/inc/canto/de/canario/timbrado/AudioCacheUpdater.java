/*
 * Records one finished download in a cache map and writes that map back to its file, on an
 * IntentService worker thread. If no map is registered under the name, it loads one from the app
 * file of that name or starts an empty one. It registers that map before editing it, so later
 * requests and other AudioCacheService users work on the same object.
 */
package com.alratec.inc.canto.de.canario.timbrado;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks extra.KEY as downloaded to extra.PATH in the cache map named by
 * extra.AUDIO_CACHE_FILENAME (registered, or else loaded from its file) and saves that map. It
 * broadcasts SAVED or ERROR with all the request's extras. Started in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.alratec.inc.canto.de.canario.timbrado.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.alratec.inc.canto.de.canario.timbrado.extra.KEY");
        String path = intent.getStringExtra("com.alratec.inc.canto.de.canario.timbrado.extra.PATH");
        Intent result = new Intent("com.alratec.inc.canto.de.canario.timbrado.AudioCacheUpdater.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every request extra, so receivers get the filename, key and path back with the
        // result.
        result.putExtras(intent.getExtras());
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                // A missing file is not an error; the first update for a name starts an empty map.
                map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
                AudioCacheService.registerMap(filename, map);
            }
            map.setFilePath(key, path);
            // setFilePath keeps only the file name of path, and with cached set, hasItem(key) now
            // returns true.
            map.setCached(key, true);
            // If saving fails, the map in memory is already changed and registered, and ERROR is
            // broadcast.
            map.save(file);
            result.setAction("com.alratec.inc.canto.de.canario.timbrado.AudioCacheUpdater.broadcast.SAVED");
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
