/*
 * Runs each intent on the IntentService worker thread. It reads the track, asset folder and sound
 * type from extras whose names start with PREFIX. It inserts a media store row for the target
 * file, copies the track's bytes into that file, and then sets it as the default sound of the
 * type. The result starts as ERROR and becomes RINGTONE_SET only after every step succeeds; any
 * exception is printed, and the broadcast is still sent.
 */
package com.alratec.inc.canto.de.canario.timbrado;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies a track (bundled or a file) to the shared Ringtones, Notifications or Alarms folder,
 * registers it with the media store and makes it the default sound of its type. Reports
 * RINGTONE_SET or ERROR as a local broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.alratec.inc.canto.de.canario.timbrado.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means ringtone, and any value other than alarm or notification is filed
        // under the Ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = PREFIX + "ERROR";
        try {
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // Keeps only the last path segment, so "sub/trill_a.wav" becomes "trill_a.wav". That
            // name is used as the display name, as the target file name and for guessing the MIME
            // type.
            String name = new File(item.uri).getName();
            ContentValues values = new ContentValues();
            // From Android 10 on, the media store places the file itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                File publicFolder = Environment.getExternalStoragePublicDirectory(directory);
                publicFolder.mkdirs();
                // Before Q, the row records the absolute target path, and the copy below reads
                // that same path back from values to open its FileOutputStream.
                values.put(MediaStore.MediaColumns.DATA, new File(publicFolder, name).getAbsolutePath());
            }
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // guessContentTypeFromName returns null for an extension it does not know.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // Exactly one of the three flags is true, so the sound is offered only for its own
            // type.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // The row is inserted before any bytes are written, because on Q the copy writes
            // through the uri that this insert returns.
            Uri soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

            // A file track reads item.uri as a path. An asset track is looked up under folder when
            // folder is non-empty, so folder "Audio192080" and uri "trill_a.wav" open
            // "Audio192080/trill_a.wav".
            InputStream in = !item.isAsset() ? new FileInputStream(item.uri)
                    : getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            OutputStream out = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? getContentResolver().openOutputStream(soundUri)
                    : new FileOutputStream(values.getAsString(MediaStore.MediaColumns.DATA));
            try {
                byte[] buffer = new byte[8192];
                int count;
                // Copies in 8 KB chunks until read returns -1 at end of stream.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                in.close();
                out.close();
            }
            // Sets the default only after the bytes are fully written, so the default never points
            // at an empty file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            result = PREFIX + "RINGTONE_SET";
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sends the broadcast on success and on failure alike, so a listener always gets one
        // answer per intent.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }
}
