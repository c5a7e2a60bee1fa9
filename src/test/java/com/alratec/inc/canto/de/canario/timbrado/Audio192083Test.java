/*
 * Exercises the Audio192083 playlist screen under Robolectric, reaching it the way the app does: a
 * dashboard tile click whose started intent is then used to build the activity. Every test calls
 * open() first, then acts through small helpers (tapRow, click, select) that each finish with
 * support.drive() so the screen's services run before any assertion; choose leaves that call to
 * the caller. State shared across a test lives in the ScreenTestSupport instance, whose audio and
 * cache references expose the playback and download services for inspection. Tests that need a
 * network source start local HttpServer instances and stop them in finally blocks.
 */
package com.alratec.inc.canto.de.canario.timbrado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Each test gets a fresh instance, so support, controller and screen start empty; controller is
 * kept so lifecycle tests can pause, destroy or recreate the same activity.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio192083Test {
    private final ScreenTestSupport support = new ScreenTestSupport();
    private ActivityController<Audio192083> controller;
    private Audio192083 screen;

    @Before
    public void setUp() throws Exception {
        // External storage is marked mounted before any screen opens, so every test, including the
        // ringtone and download ones, runs with storage available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String track : new String[] {"chirp_a.wav", "chirp_b.wav", "chirp_c.wav"}) {
            // Each bundled track gets a 60000 ms duration and no preparation delay;
            // ShadowMediaPlayer needs registered info before it accepts a source, and this 60000
            // is what later shows as 1:00 and as the seek bar maximum.
            ShadowMediaPlayer.addMediaInfo(support.asset("Audio192083/" + track), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
    }

    /**
     * Opens the screen from its dashboard tile, as the app starts it, and lets its services run.
     */
    private void open() throws Exception {
        Dashboard_000 dashboard = Robolectric.setupActivity(Dashboard_000.class);
        RecyclerView tiles = dashboard.findViewById(R.id.recycler);
        // Tile position 1 is the one that starts Audio192083; the intent it fires is only
        // recorded, then handed to buildActivity so the screen sees the extras of a real start.
        tiles.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        controller = Robolectric.buildActivity(Audio192083.class, intent).setup();
        screen = controller.get();
        support.drive();
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    /**
     * Reads the adapter's model object rather than the row view, so tests can also change fields
     * such as uri before triggering an action.
     */
    private AudioItem item(int position) {
        return ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void tapRow(int position) throws Exception {
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        support.drive();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        support.drive();
    }

    private void select(int id) throws Exception {
        // Calls onOptionsItemSelected directly with the item from the shadow's inflated options
        // menu, with no menu UI involved.
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(id));
        support.drive();
    }

    /**
     * Long-presses a row and picks the context menu entry with the given title; the services are
     * left to the caller.
     */
    private void choose(int position, int title) {
        // Scrolling and idling the main looper first makes the RecyclerView lay out a holder for
        // the row; findViewHolderForAdapterPosition returns null for rows that are not laid out.
        list().scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        ScreenTestSupport.pickContextEntry(screen, list().findViewHolderForAdapterPosition(position).itemView, title);
    }

    @Test
    public void listsItsTracksWithTheBundledPlaylistExpanded() throws Exception {
        open();
        assertEquals(5, list().getAdapter().getItemCount());
        // the bundled M3U entry is replaced by the track it lists
        assertEquals("Chirp C", ((TextView) list().findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.row_title)).getText().toString());
        assertEquals("Chirp radio", item(4).title);
    }

    @Test
    public void playsATappedTrackWithItsControls() throws Exception {
        open();
        tapRow(0);
        assertEquals("Chirp A", text(R.id.track_title));
        // The registered 60000 ms formats as 1:00, while the seek bar max keeps the raw
        // milliseconds.
        assertEquals("1:00", text(R.id.time_total));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(60000, seekBar.getMax());
        click(R.id.pause);
        assertTrue(support.audio.get().isPaused());
        click(R.id.play);
        assertTrue(support.audio.get().isPlaying());
        click(R.id.next);
        assertEquals("Chirp B", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Chirp A", text(R.id.track_title));
        // Calls the listener directly with fromUser true, as a drag would; 30000 ms must reach the
        // player and show as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        support.drive();
        assertEquals(30000, support.audio.get().getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKept() throws Exception {
        open();
        // Both indicator taps toast their new state; the first repeat tap lands on repeating the
        // current song.
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        tapRow(1);
        // Idles 61 s, just past the 60 s track, so completion fires; with repeat-current on,
        // playback stays on Chirp B instead of moving on.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        support.drive();
        assertEquals("Chirp B", support.audio.get().getNowPlayingText());
        select(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, support.audio.get().getRepeatMode());
        // Destroying and reopening shows that repeat-all and shuffle are kept outside the
        // activity; onPrepareOptionsMenu is called by hand so the checks reflect the new screen.
        controller.pause().stop().destroy();
        open();
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void optionsMenuStopsSharesRefreshesAndGoesToTheCurrentTrack() throws Exception {
        open();
        tapRow(1);
        select(R.id.share);
        assertEquals("Listening to Chirp B", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        select(R.id.stop);
        assertTrue(support.audio.get().isStopped());
        select(R.id.goto_current_track);
        // After stop there is no current track, so going to it only toasts.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        // Selected without drive() so the action view, expanded while refreshing, can be seen;
        // once the services run it collapses and the list is back to five rows.
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        support.drive();
        assertFalse(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(5, list().getAdapter().getItemCount());
    }

    @Test
    public void showsABundledTracksTagsAStreamsStatusOrTheFailureToast() throws Exception {
        // Only chirp_b gets an artist tag, so the first dialog's artist is known to come from row
        // 1.
        ShadowMediaMetadataRetriever.addMetadata(support.asset("Audio192083/chirp_b.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Canary");
        HttpServer server = ScreenTestSupport.serve(Collections.singletonMap("/7.html",
                "<html><body>3,1,7,50,2,64,Morning trill</body></html>".getBytes("UTF-8")));
        // A server with no paths makes every request fail, for the toast case at the end.
        HttpServer failing = ScreenTestSupport.serve(Collections.<String, byte[]>emptyMap());
        try {
            open();
            choose(1, R.string.audio_context_menu_track_info);
            support.drive();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("Chirp B", text(dialog, R.id.title_text));
            assertEquals("Canary", text(dialog, R.id.artist_text));
            dialog.cancel();
            // A device prepares a managed dialog each time it shows; Robolectric only once.
            screen.removeDialog(2);
            // Pointing row 4's model at /stream on the local server makes the status lookup reach
            // /7.html on the same host.
            item(4).uri = ScreenTestSupport.url(server, "/stream");
            choose(4, R.string.audio_context_menu_track_info);
            support.drive();
            dialog = ShadowDialog.getLatestDialog();
            // The stream title and the last field of the served status line are joined by a blank
            // line.
            assertEquals("Chirp radio\n\nMorning trill", text(dialog, R.id.title_text));
            assertTrue(text(dialog, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
            dialog.cancel();
            item(4).uri = ScreenTestSupport.url(failing, "/stream");
            choose(4, R.string.audio_context_menu_track_info);
            support.drive();
            assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop(0);
            failing.stop(0);
        }
    }

    @Test
    public void anUnreadableBundledTrackShowsItsTitleAndDescription() throws Exception {
        // A saved playlist whose only track is an asset that does not exist; saved under the
        // screen's file name before open(), it is what row 0 shows.
        Playlist saved = new Playlist.PlaylistBuilder("Audio192083/playlist_665582_633959_192083", "")
                .addTracks(new String[] {"missing.wav"}, new String[] {"Lost chirp"}, new String[] {"Not bundled"},
                        new String[] {"asset"}).build();
        new Playlist.PlaylistLoader(saved).save(support.app, "Audio192083_playlist.json");
        open();
        choose(0, R.string.audio_context_menu_track_info);
        support.drive();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog still opens when the asset cannot be read, falling back to the playlist's
        // title and description.
        assertTrue(dialog.isShowing());
        assertEquals("Lost chirp", text(dialog, R.id.title_text));
        assertEquals("Not bundled", text(dialog, R.id.description_text));
    }

    @Test
    public void setsARingtoneAfterTheWriteSettingsAndStoragePermissionSteps() throws Exception {
        open();
        AppOpsManager appOps = screen.getSystemService(AppOpsManager.class);
        // Errored WRITE_SETTINGS for this app forces the ringtone entry through the write-settings
        // step before the storage step.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        choose(0, R.string.audio_context_menu_ringtone);
        support.passWriteSettingsAndStorageSteps(screen);
        // The last runtime permission request must carry request code 1.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void sharesATrackFromItsContextMenu() throws Exception {
        open();
        choose(0, R.string.audio_context_menu_share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Chirp A", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsPlaysAndDeletesAWebTrack() throws Exception {
        // Four arbitrary bytes are enough: the file only has to land in the cache, while playback
        // relies on the registered media info.
        HttpServer server = ScreenTestSupport.serve(Collections.singletonMap("/chirp.wav", new byte[] {1, 2, 3, 4}));
        try {
            open();
            String uri = ScreenTestSupport.url(server, "/chirp.wav");
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
            // Row 3 is rewired to the local URL through its model; its title stays Web chirp.
            item(3).uri = uri;
            AudioCacheService cache = support.cache.get();
            choose(3, R.string.audio_context_menu_download_and_play);
            support.drive();
            // Download-and-play must mark the cache entry cached and leave a file at the path the
            // cache service reports.
            assertTrue(cache.getCacheItem(uri).cached);
            assertTrue(new File(cache.getFilePath(uri)).exists());
            assertEquals("Web chirp", text(R.id.track_title));
            choose(3, R.string.audio_context_menu_pause);
            support.drive();
            assertTrue(support.audio.get().isPaused());
            choose(3, R.string.audio_context_menu_play);
            support.drive();
            support.audio.get().seekTo(30000);
            choose(3, R.string.audio_context_menu_restart);
            support.drive();
            // rewound to the start (the player has run on for a few ms since)
            assertTrue(support.audio.get().getCurrentPosition() < 1000);
            choose(3, R.string.audio_context_menu_stop);
            support.drive();
            assertTrue(support.audio.get().isStopped());
            choose(3, R.string.audio_context_menu_delete_download);
            support.drive();
            assertFalse(new File(cache.getFilePath(uri)).exists());
            // Download and cancel are picked back to back without drive(), so the last recorded
            // service start is the cancel request.
            choose(3, R.string.audio_context_menu_download);
            choose(3, R.string.audio_context_menu_cancel_download);
            List<Intent> started = shadowOf(support.app).getAllStartedServices();
            assertEquals("com.alratec.inc.canto.de.canario.timbrado.FileDownloader.action.CANCEL", started.get(started.size() - 1).getAction());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void keepsPlaylistPositionAndTrackInfoOverRotationAndComingBack() throws Exception {
        // Only chirp_a gets an artist tag, so the dialog restored after rotation is known to be
        // row 0's.
        ShadowMediaMetadataRetriever.addMetadata(support.asset("Audio192083/chirp_a.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Canary");
        open();
        tapRow(0);
        click(R.id.pause);
        // Seeking while paused fixes the position at 30000 ms, so the seek bar and the 0:30 label
        // can be checked exactly after recreation.
        support.audio.get().seekTo(30000);
        choose(0, R.string.audio_context_menu_track_info);
        support.drive();
        // recreate() destroys and rebuilds the activity as a rotation does; the list, title,
        // position and the open track-info dialog must all come back.
        controller.recreate();
        screen = controller.get();
        support.drive();
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Chirp A", text(R.id.track_title));
        assertEquals(30000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Canary", text(dialog, R.id.artist_text));
        // Stopping, then restarting and resuming, mirrors leaving and returning to the app; list
        // and 0:30 position are checked again.
        controller.pause().stop();
        support.drive();
        controller.restart().resume();
        support.drive();
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("0:30", text(R.id.time_current));
        support.leaveBeforeServicesConnect(controller);
    }
}
