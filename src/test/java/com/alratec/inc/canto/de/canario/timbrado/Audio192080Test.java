/*
 * Robolectric tests that drive the Audio192080 screen end to end, from tapping its dashboard tile
 * through playback, menus, context menus, dialogs and recreation. After each action,
 * support.drive() lets the screen's services run before the assertions read views, toasts, dialogs
 * or service state. Media durations and tags are registered with the player and retriever shadows
 * before the screen opens. Tests that need other tracks write the playlist file with savePlaylist
 * first. Local HttpServers serve station pages and downloadable files and are stopped in finally
 * blocks.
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
import android.view.MenuItem;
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
public class Audio192080Test {
    private final ScreenTestSupport support = new ScreenTestSupport();
    private ActivityController<Audio192080> controller;
    private Audio192080 screen;

    /**
     * Opens the screen from dashboard tile 1, as the app starts it, and lets its services run.
     */
    private void open() throws Exception {
        // setupActivity creates, starts and resumes the dashboard, so its tiles are laid out and
        // clickable.
        Dashboard_000 dashboard = Robolectric.setupActivity(Dashboard_000.class);
        RecyclerView tiles = dashboard.findViewById(R.id.recycler);
        tiles.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Builds the screen from the exact intent the dashboard started, so the screen sees the
        // extras the tile set.
        controller = Robolectric.buildActivity(Audio192080.class, shadowOf(dashboard).getNextStartedActivity()).setup();
        screen = controller.get();
        support.drive();
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        support.drive();
    }

    private void select(int id) throws Exception {
        // Calls the handler directly with the item from the shadow's options menu, instead of
        // tapping the toolbar.
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(id));
        support.drive();
    }

    private void play(int position) throws Exception {
        // The click goes through the adapter's row listener to the screen's item click handler.
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        support.drive();
    }

    /**
     * Long-presses a row, picks the context menu entry with the given title and lets the services run.
     */
    private void choose(int position, int title) throws Exception {
        pick(position, title);
        support.drive();
    }

    /**
     * Does not drive the services, so a test can make two context menu choices before either is
     * handled.
     */
    private void pick(int position, int title) {
        ScreenTestSupport.pickContextEntry(screen, list().findViewHolderForAdapterPosition(position).itemView, title);
    }

    /**
     * Saves the playlist the manager's LOAD hands the screen: trill A, then the given tracks.
     */
    private void savePlaylist(String... uriTitleType) throws Exception {
        // Each track takes three strings. For example, six strings give 1 + 6 / 3 = 3 tracks; loop
        // index i=1 reads strings 0 to 2 and i=2 reads strings 3 to 5. Integer division drops any
        // leftover strings.
        int count = 1 + uriTitleType.length / 3;
        // Four parallel arrays of uris, titles, descriptions and types; every added track gets the
        // description "Listed".
        String[][] tracks = {new String[count], new String[count], new String[count], new String[count]};
        tracks[0][0] = "trill_a.wav";
        tracks[1][0] = "Trill A";
        tracks[2][0] = "A short bundled trill";
        tracks[3][0] = "asset";
        for (int i = 1; i < count; i++) {
            tracks[0][i] = uriTitleType[3 * i - 3];
            tracks[1][i] = uriTitleType[3 * i - 2];
            tracks[2][i] = "Listed";
            tracks[3][i] = uriTitleType[3 * i - 1];
        }
        Playlist playlist = new Playlist.PlaylistBuilder("Audio192080/playlist_665582_633959_192080", "")
                .addTracks(tracks[0], tracks[1], tracks[2], tracks[3]).build();
        // Writes to the same file name that the first test expects the manager to create.
        new Playlist.PlaylistLoader(playlist).save(support.app, "Audio192080_playlist.json");
    }

    @Test
    public void opensFromItsTileWithTheTrackListTheManagerExpanded() throws Exception {
        open();
        // The manager's expanded list has four rows, and row 2 is titled "Web trill".
        assertEquals(4, list().getAdapter().getItemCount());
        View row = list().findViewHolderForAdapterPosition(2).itemView;
        assertEquals("Web trill", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        assertTrue(screen.getFileStreamPath("Audio192080_playlist.json").exists());
    }

    @Test
    public void playsWithTitleTimesSeekBarAndControls() throws Exception {
        ShadowMediaPlayer.addMediaInfo(support.asset("Audio192080/trill_a.wav"), new MediaInfo(65000, 0));
        ShadowMediaPlayer.addMediaInfo(support.asset("Audio192080/trill_b.wav"), new MediaInfo(1000, 0));
        open();
        play(0);
        assertEquals("Trill A", text(R.id.track_title));
        // The 65000 ms duration registered above is formatted as 1 minute 05 seconds.
        assertEquals("1:05", text(R.id.time_total));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener with fromUser true, as a drag would; 30000 ms should show as "0:30"
        // and move the player there.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        support.drive();
        assertEquals("0:30", text(R.id.time_current));
        assertEquals(30000, support.audio.get().getCurrentPosition());
        click(R.id.pause);
        assertTrue(support.audio.get().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.next);
        assertEquals("Trill B", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Trill A", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKept() throws Exception {
        ShadowMediaPlayer.addMediaInfo(support.asset("Audio192080/trill_b.wav"), new MediaInfo(1000, 0));
        open();
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        play(1);
        // Runs the looper past the 1000 ms given to trill B, so the next assertion checks that
        // repeating the current song keeps trill B as now playing.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        support.drive();
        assertEquals("Trill B", support.audio.get().getNowPlayingText());
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        select(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, support.audio.get().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, support.audio.get().getPlaylist().shuffleMode);
        // Destroys the screen and opens it again, so the checked menu items below must come from
        // the stored modes.
        controller.pause().stop().destroy();
        open();
        Menu menu = shadowOf(screen).getOptionsMenu();
        // onPrepareOptionsMenu is called by hand so that the checked states reflect the reopened
        // screen.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void menuSharesStopsGoesToTheCurrentTrackAndRefreshes() throws Exception {
        ShadowMediaPlayer.addMediaInfo(support.asset("Audio192080/trill_b.wav"), new MediaInfo(65000, 0));
        open();
        play(1);
        select(R.id.share);
        assertEquals("Listening to Trill B", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        select(R.id.stop);
        assertTrue(support.audio.get().isStopped());
        // After the stop there is no current track, so the screen shows a toast instead of
        // scrolling.
        select(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // The refresh item shows its action view while the refresh runs and collapses it once the
        // services finish.
        assertTrue(refresh.isActionViewExpanded());
        support.drive();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(4, list().getAdapter().getItemCount());
    }

    @Test
    public void showsBundledTagsAndStationStatusAndToastsAFailedLookup() throws Exception {
        // The station page body has seven comma-separated fields. The assertions read 12 as
        // current listeners, 1 as online, 9 as unique listeners and "Morning trill" as the song
        // title, which matches the field order of ShoutcastInfo.
        HttpServer station = ScreenTestSupport.serve(Collections.singletonMap("/7.html",
                "<html><body>12,1,40,100,9,128,Morning trill</body></html>".getBytes("UTF-8")));
        // Serves no paths, so the status lookup for "Quiet radio" fails.
        HttpServer silent = ScreenTestSupport.serve(Collections.<String, byte[]>emptyMap());
        // Rows are Trill A at 0, "Trill radio" at 1 and "Quiet radio" at 2.
        savePlaylist(ScreenTestSupport.url(station, "/stream"), "Trill radio", "stream",
                ScreenTestSupport.url(silent, "/stream"), "Quiet radio", "stream");
        DataSource trillA = support.asset("Audio192080/trill_a.wav");
        // Trill A gets artist and year tags but no album tag, so the album view is expected to be
        // GONE.
        ShadowMediaMetadataRetriever.addMetadata(trillA, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Canary");
        ShadowMediaMetadataRetriever.addMetadata(trillA, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        try {
            open();
            choose(0, R.string.audio_context_menu_track_info);
            Dialog info = ShadowDialog.getLatestDialog();
            assertEquals("Trill A", text(info, R.id.title_text));
            assertEquals("Canary", text(info, R.id.artist_text));
            assertEquals("2020", text(info, R.id.year_text));
            assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
            info.cancel();
            // Robolectric prepares a managed dialog only when it creates it; a device prepares it on every show.
            screen.removeDialog(2);
            choose(1, R.string.audio_context_menu_track_info);
            info = ShadowDialog.getLatestDialog();
            assertEquals("Trill radio\n\nMorning trill", text(info, R.id.title_text));
            assertTrue(text(info, R.id.shoutcast_text).startsWith("Online\nListeners: 12 (9 unique)"));
            info.cancel();
            screen.removeDialog(2);
            choose(2, R.string.audio_context_menu_track_info);
            // A failed station lookup shows a toast instead of the track info dialog.
            assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            assertEquals(null, shadowOf(screen).getDialogById(3));
        } finally {
            station.stop(0);
            silent.stop(0);
        }
    }

    @Test
    public void aBundledTrackThatCannotBeOpenedShowsTitleAndDescription() throws Exception {
        // No bundled asset with this name exists, yet the dialog must still open and show the
        // listed title and description.
        savePlaylist("missing.wav", "Lost trill", "asset");
        open();
        choose(1, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Lost trill", text(info, R.id.title_text));
        assertEquals("Listed", text(info, R.id.description_text));
    }

    @Test
    public void setsANotificationSoundThroughTheWriteSettingsAndStoragePermissionSteps() throws Exception {
        // Reports external storage as mounted, which is the state StorageHelper.isAvailable
        // checks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = support.app.getSystemService(AppOpsManager.class);
        // Denies WRITE_SETTINGS through app ops, so the screen has to walk the permission steps
        // before the sound can be set.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), support.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        open();
        choose(0, R.string.audio_context_menu_notification_sound);
        support.passWriteSettingsAndStorageSteps(screen);
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(support.app, RingtoneManager.TYPE_NOTIFICATION);
        // Reads back through the default notification uri, so one check covers the media store
        // row, the copied bytes and setActualDefaultRingtoneUri.
        try (InputStream in = support.app.getContentResolver().openInputStream(sound)) {
            assertEquals(8088, in.available());
        }
    }

    @Test
    public void sharesATrackFromItsContextMenu() throws Exception {
        // The added track has an empty uri and an empty title.
        savePlaylist("", "", "asset");
        open();
        choose(0, R.string.audio_context_menu_share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Trill A", shared.getStringExtra(Intent.EXTRA_TEXT));
        // a track with neither title nor address is shared under the app's name
        choose(1, R.string.audio_context_menu_share);
        assertEquals("Listening to " + screen.getString(R.string.app_name), shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsPlaysPausesRestartsStopsAndDeletesAWebTrack() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Serves 2048 zero bytes that the download must store in full.
        HttpServer server = ScreenTestSupport.serve(Collections.singletonMap("/trill.wav", new byte[2048]));
        String uri = ScreenTestSupport.url(server, "/trill.wav");
        savePlaylist(uri, "Web trill", "url");
        // Gives the web uri a duration so that playback can start on it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new MediaInfo(65000, 0));
        try {
            open();
            AudioCacheService cache = support.cache.get();
            pick(1, R.string.audio_context_menu_download);
            // Both choices are made before driving, so the last started service must be the
            // downloader's cancel request for this uri.
            pick(1, R.string.audio_context_menu_cancel_download);
            List<Intent> started = shadowOf(support.app).getAllStartedServices();
            Intent cancel = started.get(started.size() - 1);
            assertEquals("com.alratec.inc.canto.de.canario.timbrado.FileDownloader.action.CANCEL", cancel.getAction());
            assertEquals(uri, cancel.getStringExtra("com.alratec.inc.canto.de.canario.timbrado.extra.FROM_URI"));
            support.drive();
            // After the services run, the cached file holds all 2048 served bytes.
            assertEquals(2048, new File(cache.getFilePath(uri)).length());
            choose(1, R.string.audio_context_menu_delete_download);
            assertFalse(new File(cache.getFilePath(uri)).exists());
            choose(1, R.string.audio_context_menu_download_and_play);
            // "Download and play" leaves the file cached and makes it the current track.
            assertTrue(cache.hasItem(uri));
            assertEquals("Web trill", text(R.id.track_title));
            choose(1, R.string.audio_context_menu_pause);
            assertTrue(support.audio.get().isPaused());
            choose(1, R.string.audio_context_menu_play);
            assertTrue(support.audio.get().isPlaying());
            support.audio.get().seekTo(30000);
            choose(1, R.string.audio_context_menu_restart);
            // Back at the start, give or take the few milliseconds the shadow player has played since.
            assertTrue(support.audio.get().getCurrentPosition() < 1000);
            choose(1, R.string.audio_context_menu_stop);
            assertTrue(support.audio.get().isStopped());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void keepsPlaylistPositionAndTrackInfoOverRotationAndComingBack() throws Exception {
        ShadowMediaPlayer.addMediaInfo(support.asset("Audio192080/trill_a.wav"), new MediaInfo(65000, 0));
        ShadowMediaMetadataRetriever.addMetadata(support.asset("Audio192080/trill_b.wav"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Canary B");
        open();
        play(0);
        support.audio.get().seekTo(30000);
        choose(1, R.string.audio_context_menu_track_info);
        // Recreating the activity, as a rotation does, builds a new instance, so screen has to be
        // fetched again.
        controller.recreate();
        screen = controller.get();
        support.drive();
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Trill A", text(R.id.track_title));
        assertEquals("0:30", text(R.id.time_current));
        // The track info dialog opened for row 1 before recreation is shown again, with trill B's
        // artist.
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Canary B", text(info, R.id.artist_text));
        // Stopping and then restarting the activity simulates leaving the screen and coming back;
        // the row count and position must survive.
        controller.pause().stop();
        support.drive();
        controller.restart().resume();
        support.drive();
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("0:30", text(R.id.time_current));
        support.leaveBeforeServicesConnect(controller);
    }
}
