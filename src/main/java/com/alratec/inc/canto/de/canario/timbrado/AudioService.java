/*
 * Drives one MediaPlayer at a time through Stopped, Preparing, Playing and Paused, mirroring each
 * change into the playlist and a broadcast. A PLAY for a playlist the service doesn't hold is
 * parked as a pending id and index. The caller's PendingIntent asks a playlist manager to load
 * that playlist, and the manager's static onPlaylistLoaded hands it back through the service's
 * handler. Every track change goes through prepare, which releases the old player, sets the source
 * and prepares asynchronously. onPrepared then starts playback, and onCompletion asks the playlist
 * for the next track.
 */
package com.alratec.inc.canto.de.canario.timbrado;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. Screens bind to it to read its state, and start
 * it with the play, pause, stop, next and previous actions. It reports each change by local
 * broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from prepareAsync until onPrepared or onError.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PLAY = "com.alratec.inc.canto.de.canario.timbrado.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.alratec.inc.canto.de.canario.timbrado.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.alratec.inc.canto.de.canario.timbrado.audio.action.STOP";
    private static final String ACTION_NEXT = "com.alratec.inc.canto.de.canario.timbrado.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.alratec.inc.canto.de.canario.timbrado.audio.action.PREVIOUS";
    /**
     * Prefixes joined with short names, e.g. EXTRA + "TRACK_INDEX".
     */
    private static final String EXTRA = "com.alratec.inc.canto.de.canario.timbrado.extra.";
    private static final String BROADCAST = "com.alratec.inc.canto.de.canario.timbrado.broadcast.";

    /**
     * The running service, for the playlist managers' static calls.
     */
    private static volatile AudioService instance;

    /**
     * Where to start the next track (ms) when a resume is requested.
     */
    public int startPosition;
    /**
     * Read only in onPrepared, and only acted on together with startPosition > 0.
     */
    private boolean resumeRequested;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Echoed in every STATE_CHANGED broadcast; it keeps the last value sent with any actioned
     * intent.
     */
    private int playerType;
    private String nowPlayingText = "";
    /**
     * A PLAY for a playlist that is being loaded: its id and track.
     */
    private String pendingPlaylistId;
    /**
     * Index to play once the pending playlist arrives; an invalid one such as -1 plays the current
     * or first track.
     */
    private int pendingTrackIndex;
    /**
     * Created on the thread that constructs the service; the static callbacks post here so that
     * fields change on that thread.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcaster;

    /**
     * Registered only while a load is pending. On failure it drops the pending PLAY, unregisters
     * itself and reports the error.
     */
    private final BroadcastReceiver notLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pendingPlaylistId = null;
            broadcaster.unregisterReceiver(this);
            broadcastError(getString(R.string.audio_error_loading_playlist));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Cleared again in onDestroy, so static callbacks after destruction do nothing.
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        // Unregistering a receiver that was never registered does nothing with
        // LocalBroadcastManager.
        broadcaster.unregisterReceiver(notLoadedReceiver);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart with a null intent has no action and falls through to the return.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // A load is requested only when both an id and a load intent arrive and the held
            // playlist has another id; otherwise the held playlist plays.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another playlist: its manager loads it, and onPlaylistLoaded plays the track.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                setNowPlayingText(intent.getStringExtra(EXTRA + "TITLE"));
                String prefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
                if (prefix != null) {
                    // Unregistering first keeps the receiver from being registered twice, and its
                    // filter follows the newest manager's prefix.
                    broadcaster.unregisterReceiver(notLoadedReceiver);
                    IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
                    filter.addAction(prefix + "broadcast.ERROR");
                    filter.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcaster.registerReceiver(notLoadedReceiver, filter);
                }
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    broadcastError(e.toString());
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Pause acts only while Playing; a pause during Preparing is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // When advance returns false, nothing changes.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                prepare(playlist.getCurrentItem());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                prepare(playlist.getCurrentItem());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at index (the current or first one for an invalid index); a paused current
     * track resumes.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Example: index -1 with a valid current index 3 plays track 3; with no valid current
            // index it plays track 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // Resuming needs all three: Paused, the current index, and that item being the track
        // already held; anything else prepares the track again from its start.
        if (state == PlaybackState.Paused && playlist.isCurrentIndex(index) && playlist.getItem(index).isSameTrack(currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        playlist.setCurrentIndex(index);
        prepare(playlist.getItem(index));
    }

    private void prepare(AudioItem item) {
        // Released before the new player is built, so only one player exists at a time.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset paths are relative to the playlist's folder when it has one: folder "f"
                // and uri "t.mp3" open "f/t.mp3".
                AssetFileDescriptor descriptor = getAssets().openFd(folder != null ? folder + "/" + item.uri : item.uri);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else {
                player.setDataSource(item.uri);
            }
            setNowPlayingText(item.title);
            // The text and TRACK_CHANGED go out before Preparing, so listeners learn of the new
            // track before the state change.
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
            setState(PlaybackState.Preparing);
            // Returns at once; onPrepared or onError follows on the player's callbacks.
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            stop();
            broadcastError(getString(R.string.audio_error_playing, item.title));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Neither resumeRequested nor startPosition is reset here, so they apply to every track
        // prepared while they are set.
        if (resumeRequested && startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
        }
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /**
     * At the end of a track the playlist's repeat and shuffle modes pick the next one.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.AUTOMATIC)) {
            prepare(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // The title is read before stop clears currentItem.
        String title = currentItem != null ? currentItem.title : "";
        stop();
        broadcastError(getString(R.string.audio_error_playing, title));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        // Skips the broadcast when already stopped, so repeated stops announce only once.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist carries the state too, so holders of the playlist see it without the
            // service.
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        // A null text is stored and broadcast as "".
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Receivers' filters must include CATEGORY_DEFAULT to match these intents, as the
        // service's own notLoadedReceiver filter does.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * A playlist manager loaded a playlist; a PLAY waiting for it starts now.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // instance is read once into a local; if no service is running, the loaded playlist is not
        // taken.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the playlist a PLAY is waiting for is taken; other loads are ignored,
                    // including loads that arrive after a failure cleared the pending id.
                    if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.broadcaster.unregisterReceiver(service.notLoadedReceiver);
                        service.playlist = loaded;
                        service.play(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    /**
     * A playlist manager rebuilt the playlist from its resources. A stopped service lets go of
     * its old copy, so the screen hands over the new one.
     */
    static void onPlaylistExpanded(final Playlist old) {
        final AudioService service = instance;
        if (service != null && old != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Drops the copy only while Stopped and only for the same playlist; a playing
                    // or paused service keeps its old copy.
                    if (service.state == PlaybackState.Stopped && old.isSamePlaylist(service.playlist)) {
                        service.playlist = null;
                    }
                }
            });
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setResumeRequested(boolean resumeRequested) {
        this.resumeRequested = resumeRequested;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * The track comes from the web.
     */
    public boolean isStreaming() {
        return currentItem != null && currentItem.hasUri();
    }

    /**
     * A track is prepared: playing or paused.
     */
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public int getDuration() {
        // player is non-null whenever Playing or Paused, because stop releases it and leaves those
        // states together; -1 means no track.
        return hasTrack() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            // Sent right after seekTo is called, carrying the requested position rather than the
            // player's reported one.
            Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // With no playlist the mode is dropped, and getRepeatMode then reports OFF.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
