/*
 * Runs on the IntentService worker thread, which handles one request at a time. The result goes
 * out through LocalBroadcastManager, so only receivers in this process whose filters include the
 * default category hear it.
 */
package com.alratec.inc.canto.de.canario.timbrado;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Loads the cache map file named by extra.FILENAME from the app's files, registers it with
 * AudioCacheService.registerMap and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the filename
 * and the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.alratec.inc.canto.de.canario.timbrado.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.alratec.inc.canto.de.canario.timbrado.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        // The flag is only echoed back; this service neither merges nor deletes anything.
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));

        // A null or empty name is treated like a missing file, and getFileStreamPath is never
        // called with it.
        File file = filename != null && filename.length() > 0 ? getFileStreamPath(filename) : null;
        if (file == null || !file.exists()) {
            result.setAction("com.alratec.inc.canto.de.canario.timbrado.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } else {
            try {
                // registerMap runs only after load has returned, so a file that fails to read
                // leaves the registered maps as they were and reports ERROR.
                AudioCacheService.registerMap(filename, AudioCacheMap.load(file));
                result.setAction("com.alratec.inc.canto.de.canario.timbrado.AudioCacheLoader.broadcast.LOADED");
            } catch (IOException e) {
                e.printStackTrace();
                result.setAction("com.alratec.inc.canto.de.canario.timbrado.AudioCacheLoader.broadcast.ERROR");
            }
        }
        // Every branch ends in this one broadcast.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
