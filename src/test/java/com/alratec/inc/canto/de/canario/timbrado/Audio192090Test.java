/*
 * Drives the Audio192090 screen end to end under Robolectric. Each test opens it from the
 * dashboard, then clicks views, menu items and row context entries, and checks the playback and
 * cache services, toasts, dialogs and started intents. One ScreenTestSupport instance supplies the
 * application, asset data sources, references to the running audio and cache services, and
 * drive(). Every interaction helper calls drive(), so the following assertions see settled state.
 * savePlaylist must run before open() so the screen picks up that file. ShadowMediaPlayer media
 * info is registered before a track is played, and loopback servers are stopped in finally blocks.
 */
package com.alratec.inc.canto.de.canario.timbrado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Audio192090Test {
    /**
     * JUnit builds a new test instance per test, so each test gets fresh support state.
     */
    private final ScreenTestSupport support = new ScreenTestSupport();
    /**
     * Kept so tests can pause, stop, restart, recreate or destroy the activity; after recreate,
     * screen must be read again from it.
     */
    private ActivityController<Audio192090> controller;
    private Audio192090 screen;

    /**
     * Opens the screen from its dashboard tile, as the app starts it, and lets its services run.
     */
    private void open() throws Exception {
        Dashboard_000 dashboard = Robolectric.setupActivity(Dashboard_000.class);
        RecyclerView tiles = dashboard.findViewById(R.id.recycler);
        // The tile at adapter position 3 is clicked, and the intent it starts is reused, so the
        // screen receives whatever the dashboard puts into it.
        tiles.findViewHolderForAdapterPosition(3).itemView.performClick();
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        // setup() runs create, start and resume; drive() afterwards lets the service connections
        // and the playlist expansion finish.
        controller = Robolectric.buildActivity(Audio192090.class, intent).setup();
        screen = controller.get();
        support.drive();
    }

    private String rowTitle(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so tests
        // only read positions the layout has bound.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.row_title)).getText().toString();
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        support.drive();
    }

    private void select(int id) throws Exception {
        // Goes through the options menu the shadow recorded, so the screen's menu must already
        // have been created.
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(id));
        support.drive();
    }

    /**
     * Long-presses a row and picks the context menu entry with the given title.
     */
    private void choose(int position, int title) throws Exception {
        // Unlike pick, this drives afterwards; pick alone is used when two entries must be queued
        // before anything runs.
        pick(position, title);
        support.drive();
    }

    private void pick(int position, int title) {
        ScreenTestSupport.pickContextEntry(screen, list().findViewHolderForAdapterPosition(position).itemView, title);
    }

    /**
     * Saves the playlist the manager's LOAD then hands the screen: song A, then the given tracks.
     */
    private void savePlaylist(String... uriTitleType) throws Exception {
        // One track per three strings, plus song A; for example, six strings give count 3.
        int count = 1 + uriTitleType.length / 3;
        // Four parallel arrays, in order: URIs, titles, descriptions, types.
        String[][] tracks = {new String[count], new String[count], new String[count], new String[count]};
        tracks[0][0] = "tone_a.wav";
        tracks[1][0] = "Song A";
        tracks[2][0] = "A short bundled tone";
        tracks[3][0] = "asset";
        for (int i = 1; i < count; i++) {
            // For i = 1 this reads strings 0, 1 and 2; for i = 2 it reads 3, 4 and 5. Added tracks
            // always get an empty description.
            tracks[0][i] = uriTitleType[3 * i - 3];
            tracks[1][i] = uriTitleType[3 * i - 2];
            tracks[2][i] = "";
            tracks[3][i] = uriTitleType[3 * i - 1];
        }
        Playlist playlist = new Playlist.PlaylistBuilder("Audio192090/playlist_665582_633959_192090", "")
                .addTracks(tracks[0], tracks[1], tracks[2], tracks[3]).build();
        // Written under the file name the screen checks for, so open() uses this playlist.
        new Playlist.PlaylistLoader(playlist).save(support.app, "Audio192090_playlist.json");
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void play(int position) throws Exception {
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        support.drive();
    }

    @Test
    public void opensWithItsTrackListExpandedByTheManager() throws Exception {
        open();
        // With no saved playlist, the manager's expansion yields five rows.
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Song C", rowTitle(2));
        assertTrue(screen.getFileStreamPath("Audio192090_playlist.json").exists());
    }

    @Test
    public void playsATrackWithTitleTimesSeekBarAndControls() throws Exception {
        // A 65000 ms duration gives a total time of 1:05. tone_b gets media info so that next can
        // prepare it.
        ShadowMediaPlayer.addMediaInfo(support.asset("Audio192090/tone_a.wav"), new MediaInfo(65000, 0));
        ShadowMediaPlayer.addMediaInfo(support.asset("Audio192090/tone_b.wav"), new MediaInfo(1000, 0));
        open();
        play(0);
        assertEquals("Song A", text(R.id.track_title));
        assertEquals("1:05", text(R.id.time_total));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(65000, seekBar.getMax());
        // Calls the listener directly with fromUser true, as a drag to 30 s would; the current
        // time and the player position must both follow.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        support.drive();
        assertEquals("0:30", text(R.id.time_current));
        assertEquals(30000, support.audio.get().getCurrentPosition());
        // Pausing shows the play button, and resuming hides it again.
        click(R.id.pause);
        assertTrue(support.audio.get().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(support.audio.get().isPlaying());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.next);
        assertEquals("Song B", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Song A", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatChangeWhatPlaysNextAndAreKept() throws Exception {
        // A 1000 ms track ends within the 1500 ms the main looper is idled below.
        ShadowMediaPlayer.addMediaInfo(support.asset("Audio192090/tone_a.wav"), new MediaInfo(1000, 0));
        open();
        // The first tap on the repeat indicator switches to repeating the current song, as the
        // toast confirms.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        play(0);
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        support.drive();
        // After the track's end has passed, Song A is still the playing track because of
        // repeat-current.
        assertEquals("Song A", support.audio.get().getNowPlayingText());
        select(R.id.repeat_mode_all);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, support.audio.get().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, support.audio.get().getShuffleMode());
        // The activity is torn down fully and reopened, so the checked menu items prove the modes
        // were kept outside the activity.
        controller.pause().stop().destroy();
        open();
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void menuStopsSharesRefreshesAndGoesToTheCurrentTrack() throws Exception {
        ShadowMediaPlayer.addMediaInfo(support.asset("Audio192090/tone_a.wav"), new MediaInfo(65000, 0));
        open();
        play(0);
        select(R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Song A", shared.getStringExtra(Intent.EXTRA_TEXT));
        // Once playback is stopped, going to the current track only toasts that there is none.
        select(R.id.stop);
        assertTrue(support.audio.get().isStopped());
        select(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        // Called without drive(), so the refresh action view is still expanded and the EXPAND
        // service start can be peeked at before it runs.
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals("com.alratec.inc.canto.de.canario.timbrado.Audio192090.PlaylistManager.action.EXPAND",
                shadowOf(support.app).peekNextStartedService().getAction());
        support.drive();
        // After driving, the expansion has finished, the action view is collapsed and the list is
        // rebuilt.
        assertFalse(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals("Song C", rowTitle(2));
    }

    @Test
    public void sharesATrackFromItsContextMenu() throws Exception {
        // Adds row 1 with an empty URI and an empty title.
        savePlaylist("", "", "asset");
        open();
        choose(0, R.string.audio_context_menu_share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Song A", shared.getStringExtra(Intent.EXTRA_TEXT));
        // a track with neither title nor address is shared under the app's name
        choose(1, R.string.audio_context_menu_share);
        assertEquals("Listening to " + screen.getString(R.string.app_name), shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void showsTrackInfoFromTagsAndStationStatusAndToastsAFailedLookup() throws Exception {
        // The station's status page at /7.html is one comma-separated line; the test expects 12
        // listeners, 9 unique and the current song "Morning song".
        HttpServer station = ScreenTestSupport.serve(Collections.singletonMap("/7.html",
                "<html><body>12,1,40,100,9,128,Morning song</body></html>".getBytes("UTF-8")));
        // A server with no contexts answers every request with 404, so this station's status
        // lookup fails.
        HttpServer silent = ScreenTestSupport.serve(Collections.<String, byte[]>emptyMap());
        // Row 1 is the working station and row 2 the silent one.
        savePlaylist(ScreenTestSupport.url(station, "/stream"), "Canary radio", "stream",
                ScreenTestSupport.url(silent, "/stream"), "Quiet radio", "stream");
        DataSource songA = support.asset("Audio192090/tone_a.wav");
        // Tags are attached to tone_a's data source, so the info dialog for row 0 can show artist,
        // album and year.
        ShadowMediaMetadataRetriever.addMetadata(songA, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Canary A");
        ShadowMediaMetadataRetriever.addMetadata(songA, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Timbrado");
        ShadowMediaMetadataRetriever.addMetadata(songA, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        try {
            open();
            choose(0, R.string.audio_context_menu_track_info);
            Dialog info = ShadowDialog.getLatestDialog();
            assertEquals("Song A", text(info, R.id.title_text));
            assertEquals("Canary A", text(info, R.id.artist_text));
            assertEquals("Timbrado", text(info, R.id.album_text));
            assertEquals("2019", text(info, R.id.year_text));
            assertEquals("A short bundled tone", text(info, R.id.description_text));
            info.cancel();
            // A device prepares a managed dialog each time it shows; Robolectric only once.
            screen.removeDialog(2);
            choose(1, R.string.audio_context_menu_track_info);
            info = ShadowDialog.getLatestDialog();
            // For a stream, the title joins the playlist title and the current song from the
            // status page.
            assertEquals("Canary radio\n\nMorning song", text(info, R.id.title_text));
            assertTrue(text(info, R.id.shoutcast_text).startsWith("Online\nListeners: 12 (9 unique)"));
            info.cancel();
            choose(2, R.string.audio_context_menu_track_info);
            // A failed status lookup only toasts, and no dialog is expected.
            assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            // A station whose status page failed is not asked again: its title and description show.
            silent.stop(0);
            screen.removeDialog(2);
            choose(2, R.string.audio_context_menu_track_info);
            info = ShadowDialog.getLatestDialog();
            assertEquals("Quiet radio", text(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        } finally {
            station.stop(0);
            silent.stop(0);
        }
    }

    @Test
    public void setsARingtoneThroughTheWriteSettingsAndStoragePermissionSteps() throws Exception {
        // External storage is mounted, and the write-settings app op is set to errored, so the
        // screen has to go through the write-settings step before setting the ringtone.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(support.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), support.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open();
        choose(1, R.string.audio_context_menu_ringtone);
        support.passWriteSettingsAndStorageSteps(screen);
        // The new default ringtone is read back through the content resolver, and its available
        // byte count is compared with the expected size.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(support.app, RingtoneManager.TYPE_RINGTONE);
        try (InputStream in = support.app.getContentResolver().openInputStream(ringtone)) {
            assertEquals(8122, in.available());
        }
    }

    @Test
    public void refusesALiveStreamAsSoundAndStopsWhenWriteSettingsStaysOff() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage permission is granted up front, so only write-settings gates the second attempt.
        shadowOf(support.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        savePlaylist("http://127.0.0.1:9/stream", "Canary radio", "stream");
        open();
        // Row 1 is a stream, and it is refused with a toast before any permission step.
        choose(1, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        shadowOf(support.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), support.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // Row 0 is an asset, so with write-settings denied the screen shows a dialog whose
        // positive button starts the settings screen for a result.
        choose(0, R.string.audio_context_menu_alarm_sound);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        support.drive();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        // The settings screen returns RESULT_CANCELED, so no alarm sound may be set.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        support.drive();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(support.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void downloadsPlaysAndDeletesAWebTrack() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The server serves 4096 zero bytes.
        HttpServer server = ScreenTestSupport.serve(Collections.singletonMap("/song.wav", new byte[4096]));
        String uri = ScreenTestSupport.url(server, "/song.wav");
        savePlaylist(uri, "Web song", "url");
        // Media info is keyed by the web address so the shadow player can prepare that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new MediaInfo(65000, 0));
        try {
            open();
            // Taken after open(), once the cache service is connected.
            AudioCacheService cache = support.cache.get();
            // Both picks happen without driving, so the download and cancel requests are queued
            // together and the last started service must be the cancel carrying the URI.
            pick(1, R.string.audio_context_menu_download);
            pick(1, R.string.audio_context_menu_cancel_download);
            List<Intent> started = shadowOf(support.app).getAllStartedServices();
            Intent cancel = started.get(started.size() - 1);
            assertEquals("com.alratec.inc.canto.de.canario.timbrado.FileDownloader.action.CANCEL", cancel.getAction());
            assertEquals(uri, cancel.getStringExtra("com.alratec.inc.canto.de.canario.timbrado.extra.FROM_URI"));
            support.drive();
            // After driving, the test expects the cached file to hold all 4096 bytes.
            assertEquals(4096, new File(cache.getFilePath(uri)).length());
            choose(1, R.string.audio_context_menu_delete_download);
            assertFalse(new File(cache.getFilePath(uri)).exists());
            // Downloading and playing must leave the track cached, playing and shown as the
            // current title.
            choose(1, R.string.audio_context_menu_download_and_play);
            assertTrue(cache.hasItem(uri));
            assertTrue(support.audio.get().isPlaying());
            assertEquals("Web song", text(R.id.track_title));
            choose(1, R.string.audio_context_menu_pause);
            assertTrue(support.audio.get().isPaused());
            choose(1, R.string.audio_context_menu_play);
            assertTrue(support.audio.get().isPlaying());
            support.audio.get().seekTo(30000);
            // Restarting after a seek to 30 s puts the position back under one second.
            choose(1, R.string.audio_context_menu_restart);
            assertTrue(support.audio.get().getCurrentPosition() < 1000);
            choose(1, R.string.audio_context_menu_stop);
            assertTrue(support.audio.get().isStopped());
            // Coming back syncs the cache: a download whose file is gone is no longer cached.
            assertTrue(cache.getCacheItem(uri).cached);
            // The file is removed without the cache knowing, and then the activity goes through
            // stop, restart and resume.
            assertTrue(new File(cache.getFilePath(uri)).delete());
            controller.pause().stop();
            controller.restart().resume();
            support.drive();
            assertFalse(cache.getCacheItem(uri).cached);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void keepsPlaylistPositionAndTrackInfoOverRotationAndComingBack() throws Exception {
        // tone_b gets a duration long enough for the seek to 30 s.
        ShadowMediaPlayer.addMediaInfo(support.asset("Audio192090/tone_b.wav"), new MediaInfo(65000, 0));
        // The artist tag on tone_a feeds the info dialog opened for row 0.
        ShadowMediaMetadataRetriever.addMetadata(support.asset("Audio192090/tone_a.wav"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Canary A");
        open();
        play(1);
        support.audio.get().seekTo(30000);
        choose(0, R.string.audio_context_menu_track_info);
        // recreate() builds a new activity instance, so screen is reassigned before any view is
        // read.
        controller.recreate();
        screen = controller.get();
        support.drive();
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Song B", text(R.id.track_title));
        assertEquals("0:30", text(R.id.time_current));
        // The managed info dialog must be showing again after recreation, with its tag data.
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Canary A", text(info, R.id.artist_text));
        // A stop and a restart must keep the list, the track and the position, as recreation did.
        controller.pause().stop();
        support.drive();
        controller.restart().resume();
        support.drive();
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Song B", text(R.id.track_title));
        assertEquals("0:30", text(R.id.time_current));
        support.leaveBeforeServicesConnect(controller);
    }
}
