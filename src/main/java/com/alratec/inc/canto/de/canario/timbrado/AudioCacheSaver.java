/*
 * Writes one AudioCacheMap registered with AudioCacheService to internal app storage on an
 * IntentService worker thread, and reports the outcome by local broadcast. The request's name
 * picks the map and is also used as the file name. Each start first puts the service in the
 * foreground with a minimal notification on the audio_cache channel.
 */
package com.alratec.inc.canto.de.canario.timbrado;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map registered with AudioCacheService under extra.FILENAME to the app file of that
 * name and broadcasts SAVED or ERROR with the filename. Started in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
        // Calls through so that IntentService queues the intent for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.alratec.inc.canto.de.canario.timbrado.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        // The result starts as ERROR and becomes SAVED only after save returns, so both an
        // unregistered name and a failed write report ERROR.
        Intent result = new Intent("com.alratec.inc.canto.de.canario.timbrado.AudioCacheSaver.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.FILENAME", filename);
        if (map != null) {
            try {
                map.save(getFileStreamPath(filename));
                result.setAction("com.alratec.inc.canto.de.canario.timbrado.AudioCacheSaver.broadcast.SAVED");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
