package com.alratec.inc.canto.de.canario.timbrado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Audio192090Test {
    private final ScreenTestSupport support = new ScreenTestSupport();
    private ActivityController<Audio192090> controller;
    private Audio192090 screen;

    /**
     * Opens the screen from its dashboard tile, as the app starts it, and lets its services run.
     */
    private void open() throws Exception {
        Dashboard_000 dashboard = Robolectric.setupActivity(Dashboard_000.class);
        RecyclerView tiles = dashboard.findViewById(R.id.recycler);
        tiles.findViewHolderForAdapterPosition(3).itemView.performClick();
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        controller = Robolectric.buildActivity(Audio192090.class, intent).setup();
        screen = controller.get();
        support.drive();
    }

    private String rowTitle(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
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
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(id));
        support.drive();
    }

    /**
     * Long-presses a row and picks the context menu entry with the given title.
     */
    private void choose(int position, int title) throws Exception {
        list().findViewHolderForAdapterPosition(position).itemView.performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (((MenuItem) entries.getItem(i)).getTitle().equals(screen.getString(title))) {
                shadowOf(menu).clickOnItem(i);
                support.drive();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + screen.getString(title));
    }

    private void play(int position) throws Exception {
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        support.drive();
    }

    @Test
    public void opensWithItsTrackListExpandedByTheManager() throws Exception {
        open();
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Song C", rowTitle(2));
        assertTrue(screen.getFileStreamPath("Audio192090_playlist.json").exists());
    }

    @Test
    public void playsATrackWithTitleTimesSeekBarAndControls() throws Exception {
        ShadowMediaPlayer.addMediaInfo(support.asset("Audio192090/tone_a.wav"), new MediaInfo(65000, 0));
        ShadowMediaPlayer.addMediaInfo(support.asset("Audio192090/tone_b.wav"), new MediaInfo(1000, 0));
        open();
        play(0);
        assertEquals("Song A", text(R.id.track_title));
        assertEquals("1:05", text(R.id.time_total));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(65000, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        support.drive();
        assertEquals("0:30", text(R.id.time_current));
        assertEquals(30000, support.audio.get().getCurrentPosition());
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
        ShadowMediaPlayer.addMediaInfo(support.asset("Audio192090/tone_a.wav"), new MediaInfo(1000, 0));
        open();
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        play(0);
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        support.drive();
        assertEquals("Song A", support.audio.get().getNowPlayingText());
        select(R.id.repeat_mode_all);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, support.audio.get().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, support.audio.get().getShuffleMode());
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
        select(R.id.stop);
        assertTrue(support.audio.get().isStopped());
        select(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals("com.alratec.inc.canto.de.canario.timbrado.Audio192090.PlaylistManager.action.EXPAND",
                shadowOf(support.app).peekNextStartedService().getAction());
        support.drive();
        assertFalse(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals("Song C", rowTitle(2));
    }

    @Test
    public void sharesATrackFromItsContextMenu() throws Exception {
        open();
        choose(1, R.string.audio_context_menu_share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Song B", shared.getStringExtra(Intent.EXTRA_TEXT));
    }
}
