/*
 * Exercises the Audio192085 lesson screen under Robolectric, opened from the dashboard tile at
 * adapter position 2 with the intent that click starts. There is no shared setup: each test
 * registers the media info, metadata, storage state and saved playlist it needs before calling
 * open(). Helpers act on rows or menu items and call support.drive() so the screen's services run
 * before assertions, except pick, which leaves that to the caller so back-to-back actions can be
 * observed. savePlaylist writes a two-track playlist file that the screen then shows in place of
 * its bundled list, letting tests point a row at a local HttpServer.
 */
package com.alratec.inc.canto.de.canario.timbrado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Audio192085Test {
    private final ScreenTestSupport support = new ScreenTestSupport();
    private ActivityController<Audio192085> controller;
    private Audio192085 screen;

    /**
     * Opens the screen from dashboard tile 3, as the app starts it, and lets its services run.
     */
    private void open() throws Exception {
        Dashboard_000 dashboard = Robolectric.setupActivity(Dashboard_000.class);
        RecyclerView tiles = dashboard.findViewById(R.id.recycler);
        // Position 2 is the tile that starts Audio192085; its recorded intent builds the activity
        // so the extras match a real start.
        tiles.findViewHolderForAdapterPosition(2).itemView.performClick();
        controller = Robolectric.buildActivity(Audio192085.class, shadowOf(dashboard).getNextStartedActivity()).setup();
        screen = controller.get();
        support.drive();
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void click(View view) throws Exception {
        view.performClick();
        support.drive();
    }

    private void select(int id) throws Exception {
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(id));
        support.drive();
    }

    /**
     * Long-presses a row and picks the context menu entry with the given title.
     */
    private void choose(int position, int title) throws Exception {
        pick(position, title);
        support.drive();
    }

    /**
     * Leaves the services idle, so a second pick can land before the first one's work runs.
     */
    private void pick(int position, int title) {
        ScreenTestSupport.pickContextEntry(screen, row(position), title);
    }

    /**
     * Saves the playlist the manager's LOAD then hands the screen: lesson A, then one track.
     */
    private void savePlaylist(String uri, String title, String type) throws Exception {
        // Track 0 is always the bundled tone_a.wav titled Lesson A; track 1 takes the caller's
        // uri, title and type, and both get empty descriptions.
        Playlist playlist = new Playlist.PlaylistBuilder("Audio192085/playlist_665582_633959_192085", "")
                .addTracks(new String[] {"tone_a.wav", uri}, new String[] {"Lesson A", title},
                        new String[] {"", ""}, new String[] {"asset", type}).build();
        // The file name must match the one the screen reads; saved before open(), it replaces the
        // bundled list, so row 1 becomes the caller's track.
        new Playlist.PlaylistLoader(playlist).save(support.app, "Audio192085_playlist.json");
    }

    @Test
    public void opensWithItsTrackListExpandedByTheManager() throws Exception {
        open();
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Lesson C", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
        // Opening also leaves the playlist file in the app's private files.
        assertTrue(screen.getFileStreamPath("Audio192085_playlist.json").exists());
    }

    @Test
    public void playsATrackWithTitleTimesSeekBarAndControls() throws Exception {
        // tone_a lasts 65000 ms, shown as 1:05 and used as the seek bar max; tone_b is registered
        // so next can load it.
        ShadowMediaPlayer.addMediaInfo(support.asset("Audio192085/tone_a.wav"), new MediaInfo(65000, 0));
        ShadowMediaPlayer.addMediaInfo(support.asset("Audio192085/tone_b.wav"), new MediaInfo(1000, 0));
        open();
        click(row(0));
        assertEquals("Lesson A", text(R.id.track_title));
        assertEquals("1:05", text(R.id.time_total));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(65000, seekBar.getMax());
        // Feeds a user seek straight to the listener; 30000 ms must show as 0:30 and move the
        // player.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        support.drive();
        assertEquals("0:30", text(R.id.time_current));
        assertEquals(30000, support.audio.get().getCurrentPosition());
        click(screen.findViewById(R.id.pause));
        assertTrue(support.audio.get().isPaused());
        click(screen.findViewById(R.id.play));
        assertTrue(support.audio.get().isPlaying());
        // While playing, the play button is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        click(screen.findViewById(R.id.next));
        assertEquals("Lesson B", text(R.id.track_title));
        click(screen.findViewById(R.id.prev));
        assertEquals("Lesson A", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatChangeWhatPlaysNextAndAreKept() throws Exception {
        // A 1000 ms track lets completion be reached by idling only 1500 ms.
        ShadowMediaPlayer.addMediaInfo(support.asset("Audio192085/tone_a.wav"), new MediaInfo(1000, 0));
        open();
        click(screen.findViewById(R.id.indicator_repeat));
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(row(0));
        // Past the track's end with repeat-current on, playback stays on Lesson A.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        support.drive();
        assertEquals("Lesson A", support.audio.get().getNowPlayingText());
        select(R.id.repeat_mode_all);
        click(screen.findViewById(R.id.indicator_shuffle));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, support.audio.get().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, support.audio.get().getShuffleMode());
        // Destroying and reopening shows that repeat-all and shuffle outlive the activity; they
        // are read back through onPrepareOptionsMenu.
        controller.pause().stop().destroy();
        open();
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void menuStopsSharesRefreshesAndGoesToTheCurrentTrack() throws Exception {
        ShadowMediaPlayer.addMediaInfo(support.asset("Audio192085/tone_a.wav"), new MediaInfo(65000, 0));
        open();
        click(row(0));
        select(R.id.share);
        assertEquals("Listening to Lesson A", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        select(R.id.stop);
        assertTrue(support.audio.get().isStopped());
        select(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        // Selected without drive() so the refresh action view can be seen expanded; after the
        // services run it collapses and the list still has five rows.
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        support.drive();
        assertFalse(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(5, list().getAdapter().getItemCount());
    }

    @Test
    public void showsTrackInfoFromTagsAndStationStatusAndToastsAFailedLookup() throws Exception {
        // The test expects 12 listeners from the first field of this status line, 9 unique from
        // the fifth, and the last field as the stream title.
        HttpServer station = ScreenTestSupport.serve(Collections.singletonMap("/7.html",
                "<html><body>12,1,40,100,9,128,Morning song</body></html>".getBytes("UTF-8")));
        // Row 1 becomes a stream at the station's /stream, so the status lookup goes to /7.html on
        // the same server.
        savePlaylist(ScreenTestSupport.url(station, "/stream"), "Canary radio", "stream");
        ShadowMediaMetadataRetriever.addMetadata(support.asset("Audio192085/tone_a.wav"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Canary A");
        try {
            open();
            choose(0, R.string.audio_context_menu_track_info);
            Dialog info = ShadowDialog.getLatestDialog();
            assertEquals("Lesson A", text(info, R.id.title_text));
            assertEquals("Canary A", text(info, R.id.artist_text));
            info.cancel();
            // Robolectric prepares a managed dialog only when it creates it.
            screen.removeDialog(Audio192085.DIALOG_TRACK_INFORMATION);
            choose(1, R.string.audio_context_menu_track_info);
            info = ShadowDialog.getLatestDialog();
            assertEquals("Canary radio\n\nMorning song", text(info, R.id.title_text));
            assertTrue(text(info, R.id.shoutcast_text).startsWith("Online\nListeners: 12 (9 unique)"));
            info.cancel();
            // Stopping the station early makes the next lookup fail, which surfaces only as a
            // toast.
            station.stop(0);
            choose(1, R.string.audio_context_menu_track_info);
            assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        } finally {
            station.stop(0);
        }
    }

    @Test
    public void setsAnAlarmSoundThroughTheWriteSettingsAndStoragePermissionSteps() throws Exception {
        // Storage is mounted and WRITE_SETTINGS errored before open(), so the alarm-sound entry
        // has to pass both steps.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = support.app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), support.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        open();
        choose(1, R.string.audio_context_menu_alarm_sound);
        support.passWriteSettingsAndStorageSteps(screen);
        // The default alarm URI must open through the content resolver with 8044 bytes available,
        // the size this test expects for the installed asset.
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(support.app, RingtoneManager.TYPE_ALARM);
        try (InputStream in = support.app.getContentResolver().openInputStream(alarm)) {
            assertEquals(8044, in.available());
        }
    }

    @Test
    public void sharesATrackFromItsContextMenu() throws Exception {
        // Empty uri and title for track 1 set up the app-name fallback checked below.
        savePlaylist("", "", "asset");
        open();
        choose(0, R.string.audio_context_menu_share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Lesson A", shared.getStringExtra(Intent.EXTRA_TEXT));
        // a track with neither title nor address is shared under the app's name
        choose(1, R.string.audio_context_menu_share);
        assertEquals("Listening to " + screen.getString(R.string.app_name), shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsPlaysAndDeletesAWebTrack() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Serves 4096 zero bytes so the downloaded file's length can be compared exactly.
        HttpServer server = ScreenTestSupport.serve(Collections.singletonMap("/song.wav", new byte[4096]));
        String uri = ScreenTestSupport.url(server, "/song.wav");
        savePlaylist(uri, "Web lesson", "url");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new MediaInfo(65000, 0));
        try {
            open();
            AudioCacheService cache = support.cache.get();
            // Download and cancel are picked without driving in between, so the last started
            // service is the cancel, carrying the same URL as its FROM_URI extra.
            pick(1, R.string.audio_context_menu_download);
            pick(1, R.string.audio_context_menu_cancel_download);
            List<Intent> started = shadowOf(support.app).getAllStartedServices();
            Intent cancel = started.get(started.size() - 1);
            assertEquals("com.alratec.inc.canto.de.canario.timbrado.FileDownloader.action.CANCEL", cancel.getAction());
            assertEquals(uri, cancel.getStringExtra("com.alratec.inc.canto.de.canario.timbrado.extra.FROM_URI"));
            support.drive();
            assertEquals(4096, new File(cache.getFilePath(uri)).length());
            choose(1, R.string.audio_context_menu_delete_download);
            assertFalse(new File(cache.getFilePath(uri)).exists());
            choose(1, R.string.audio_context_menu_download_and_play);
            // Download-and-play registers the URL with the cache service and starts playing it,
            // with the title taken from the saved playlist.
            assertTrue(cache.hasItem(uri));
            assertTrue(support.audio.get().isPlaying());
            assertEquals("Web lesson", text(R.id.track_title));
            choose(1, R.string.audio_context_menu_pause);
            assertTrue(support.audio.get().isPaused());
            support.audio.get().seekTo(30000);
            choose(1, R.string.audio_context_menu_restart);
            // Restart after a seek to 30000 ms must bring the position to exactly 0.
            assertEquals(0, support.audio.get().getCurrentPosition());
            choose(1, R.string.audio_context_menu_play);
            assertTrue(support.audio.get().isPlaying());
            choose(1, R.string.audio_context_menu_stop);
            assertTrue(support.audio.get().isStopped());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void keepsPlaylistPositionAndTrackInfoOverRotationAndComingBack() throws Exception {
        // Only tone_b gets media info, enough for row 1 to play; tone_a's artist tag is what row
        // 0's info dialog shows.
        ShadowMediaPlayer.addMediaInfo(support.asset("Audio192085/tone_b.wav"), new MediaInfo(65000, 0));
        ShadowMediaMetadataRetriever.addMetadata(support.asset("Audio192085/tone_a.wav"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Canary A");
        open();
        click(row(1));
        support.audio.get().seekTo(30000);
        choose(0, R.string.audio_context_menu_track_info);
        // Rotation with the info dialog open: title, 0:30 position and the dialog with its artist
        // must all come back.
        controller.recreate();
        screen = controller.get();
        support.drive();
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Lesson B", text(R.id.track_title));
        assertEquals("0:30", text(R.id.time_current));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Canary A", text(info, R.id.artist_text));
        // Stopping, then restarting and resuming, mirrors returning from another app; list, title
        // and position are checked again.
        controller.pause().stop();
        support.drive();
        controller.restart().resume();
        support.drive();
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Lesson B", text(R.id.track_title));
        assertEquals("0:30", text(R.id.time_current));
        support.leaveBeforeServicesConnect(controller);
    }
}
