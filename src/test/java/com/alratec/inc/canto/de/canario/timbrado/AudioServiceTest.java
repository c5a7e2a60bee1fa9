/*
 * Drives AudioService under Robolectric through its start-command intents and checks what it
 * reports on local broadcasts. setUp registers three fake one-second media files with
 * ShadowMediaPlayer and subscribes a receiver that collects every service broadcast into received.
 * It then creates, starts and binds the service to reach the instance. Each test sends actions
 * through send, advances the main looper so queued broadcasts and player callbacks run, and reads
 * the collected intents through states and last. Because states clears received, an assertion made
 * after it sees only what happened since the previous call.
 */
package com.alratec.inc.canto.de.canario.timbrado;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Both prefixes are joined to a short name, for example BROADCAST + "ERROR" for an action and
     * EXTRA + "ERROR_MESSAGE" for its extra.
     */
    static final String EXTRA = "com.alratec.inc.canto.de.canario.timbrado.extra.";
    static final String BROADCAST = "com.alratec.inc.canto.de.canario.timbrado.broadcast.";

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver on the main looper, so it only grows when the looper is idled.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Kept so that every later command reaches the same service instance that onBind returned.
     */
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        for (int i = 0; i < 3; i++) {
            // MediaInfo(1000, 0) gives each file a 1000 ms duration and no preparation delay,
            // which is why trackEnds advances the clock by 1001 ms.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/tmp/track" + i + ".wav"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        IntentFilter filter = new IntentFilter();
        // A broadcast whose action is not in this list is never collected, so any new broadcast a
        // test reads must be added here.
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        // Without the default category in the filter, broadcasts that carry that category would
        // not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Started and bound as the screens do in onStart.
        Intent start = new Intent("com.alratec.inc.canto.de.canario.timbrado.audio.action.START", null, app, AudioService.class);
        // PLAYER_TYPE 0 is passed with the START action, and the start id is 1.
        controller = Robolectric.buildService(AudioService.class, start.putExtra(EXTRA + "PLAYER_TYPE", 0)).create().startCommand(0, 1);
        ServiceBinder binder = (ServiceBinder) controller.get().onBind(start);
        // The tests call the service's getters and setters directly on this instance, while
        // playback commands still go through intents.
        service = (AudioService) binder.serviceReference.get();
    }

    private void send(String action, int trackIndex) {
        // withIntent swaps the intent the controller delivers, so every action here runs
        // onStartCommand on the same service; idling afterwards runs the work it posted.
        controller.withIntent(new Intent(action).putExtra(EXTRA + "TRACK_INDEX", trackIndex)).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void trackEnds() {
        // Moving the clock 1 ms past the 1000 ms duration makes the fake player complete the
        // current track, and the completion handling then runs on the looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
    }

    /**
     * The STATE extras of the STATE_CHANGED broadcasts since the last call.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().equals(BROADCAST + "STATE_CHANGED")) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }
        // Clearing here makes each call return only the states broadcast since the previous call,
        // including other broadcasts dropped along the way.
        received.clear();
        return states;
    }

    private Intent last(String name) {
        // Keeps the latest match rather than the first, returns null when there is none, and
        // leaves received untouched.
        Intent found = null;
        for (Intent intent : received) {
            if (intent.getAction().equals(BROADCAST + name)) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void playPauseResumeSeekAndStop() {
        Playlist playlist = PlaylistTest.playlist(3);
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 1);
        assertEquals("Track 1", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        assertTrue(last("TRACK_CHANGED") != null);
        // A fresh PLAY goes through Preparing before Playing, and the same state is mirrored onto
        // the playlist's playbackState.
        assertEquals(asList("Preparing", "Playing"), states());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals(1000, service.getDuration());

        service.seekTo(500);
        // seekTo is a direct call, so the looper must be idled before POSITION_CHANGED is
        // collected.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(500, last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1));
        send(service.getPauseAction(), -1);
        assertEquals(asList("Paused"), states());
        // A PLAY after a pause resumes rather than restarting: only Playing is reported, and the
        // position stays at or past 500.
        send(service.getPlayAction(), 1);
        assertEquals(asList("Playing"), states());
        assertTrue(service.getCurrentPosition() >= 500);

        send(service.getStopAction(), -1);
        assertEquals(asList("Stopped"), states());
        // After STOP the position reads -1 and there is no current item.
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(service.isStopped() && service.getCurrentItem() == null);
    }

    @Test
    public void nextPreviousAndTrackEndsUnderEachMode() {
        Playlist playlist = PlaylistTest.playlist(3);
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        // From index 1, the first PREVIOUS goes to index 0 and the second wraps to the last index,
        // 2, whose title is "Track 2" as in the first test.
        send(service.getPreviousAction(), -1);
        send(service.getPreviousAction(), -1);
        assertEquals("Track 2", service.getNowPlayingText());

        // Discards the earlier broadcasts so that the next assertion sees only what the track end
        // caused.
        states();
        trackEnds();
        // Under the default repeat mode, the end of the last track stops playback rather than
        // wrapping.
        assertEquals(asList("Stopped"), states());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 2);
        trackEnds();
        // Under ONE_TRACK, the end of track 2 prepares and plays the same index again, giving the
        // state pair twice.
        assertEquals(asList("Preparing", "Playing", "Preparing", "Playing"), states());
        assertEquals(2, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        trackEnds();
        // Under ALL_TRACKS, the end of the last track wraps to index 0 and keeps playing.
        assertTrue(service.isPlaying() && playlist.isCurrentIndex(0));

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<String> played = new HashSet<>();
        // Three NEXTs over a shuffled three-track list visit three distinct URIs and end on the
        // same track as playlist item 0.
        for (int i = 0; i < 3; i++) {
            played.add(service.getCurrentItem().uri);
            send(service.getNextAction(), -1);
        }
        assertEquals(3, played.size());
        assertTrue(AudioItem.areSameTrack(playlist.getItem(0), service.getCurrentItem()));
    }

    @Test
    public void unplayableTrackSendsError() {
        // The fake player throws this IOException when the file is set as its data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/tmp/track9.wav"), new IOException("unreadable"));
        service.setPlaylist(new Playlist.PlaylistBuilder("Test/bad", "Bad")
                .addTracks(new String[] {"/tmp/track9.wav"}, new String[] {"Bad"}, new String[] {""}, new String[] {"file"}).build());
        send(service.getPlayAction(), 0);
        // The error message is "Unable to play " followed by the track's title, and the service
        // ends up stopped.
        assertEquals("Unable to play Bad", last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    /**
     * Download-then-play: a PLAY for a playlist the service doesn't hold has its manager load it.
     */
    @Test
    public void playOfAnotherPlaylistLoadsItThroughItsManager() throws IOException {
        // The PLAY names a playlist id the service does not hold, the manager's action prefix, a
        // title to show meanwhile, and a PendingIntent that starts the manager's LOAD of the given
        // file.
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 2)
                .putExtra(EXTRA + "PLAYLIST_ID", "Test/playlist")
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio192090_PlaylistManager.getActionPrefix())
                .putExtra(EXTRA + "TITLE", "Track 2")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Audio192090_PlaylistManager.createLoadIntent(app, "Audio192090_playlist.json"), 0));
        Audio192090_PlaylistManager manager = Robolectric.buildService(Audio192090_PlaylistManager.class).create().get();

        controller.withIntent(play).startCommand(0, 3);
        // The PendingIntent the service fired appears as the next started service, and handing it
        // to onHandleIntent runs the load synchronously on the test thread.
        manager.onHandleIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        // The first attempt has no saved file yet, so the load fails and the service broadcasts
        // this error.
        assertEquals("Unable to load the playlist", last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));

        new Playlist.PlaylistLoader(PlaylistTest.playlist(3)).save(app, "Audio192090_playlist.json");
        controller.withIntent(play).startCommand(0, 4);
        // The title from the PLAY is shown as soon as the command is handled, before the load has
        // finished.
        assertEquals("Track 2", service.getNowPlayingText());
        manager.onHandleIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying() && service.getPlaylist().isCurrentIndex(2));

        send(service.getStopAction(), -1);
        // An empty playlist expanded after STOP leaves the service with no playlist at all.
        AudioService.onPlaylistExpanded(PlaylistTest.playlist(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(service.getPlaylist());
    }
}
