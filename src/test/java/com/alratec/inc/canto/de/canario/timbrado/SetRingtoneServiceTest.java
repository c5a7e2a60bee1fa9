/*
 * Runs SetRingtoneService's intent handling directly on a small file and checks that the default
 * ringtone then reads back the same bytes and that the service broadcast RINGTONE_SET locally.
 */
package com.alratec.inc.canto.de.canario.timbrado;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Extras and broadcast actions are named with the service's class name and a dot.
     */
    private static final String PREFIX = "com.alratec.inc.canto.de.canario.timbrado.SetRingtoneService.";

    @Test
    public void copiesTheFileAndSetsItAsRingtone() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] sound = {1, 2, 3, 4};
        File track = new File(context.getFilesDir(), "song.wav");
        try (FileOutputStream out = new FileOutputStream(track)) {
            out.write(sound);
        }
        // Holds the action of every local RINGTONE_SET or ERROR broadcast, in arrival order.
        final List<String> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);

        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", new AudioItem("Song", "", track.getPath(), AudioItem.TrackType.FILE))
                .putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // setupService creates the service; onHandleIntent is then called on the test thread, so
        // the work is done when it returns.
        Robolectric.setupService(SetRingtoneService.class).onHandleIntent(intent);
        // LocalBroadcastManager delivers through a main-thread handler, so the looper must idle
        // before results holds anything.
        shadowOf(Looper.getMainLooper()).idle();

        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        // Larger than the file, so the assertion on read's count would show any bytes beyond the
        // four written.
        byte[] copy = new byte[8];
        try (InputStream in = context.getContentResolver().openInputStream(ringtone)) {
            assertEquals(sound.length, in.read(copy));
        }
        assertArrayEquals(sound, Arrays.copyOf(copy, sound.length));
        // Only the first broadcast is checked.
        assertEquals(PREFIX + "RINGTONE_SET", results.get(0));
    }
}
