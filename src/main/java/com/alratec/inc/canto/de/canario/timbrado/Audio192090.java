/*
 * Shows a fixed list of audio tracks and drives their playback through a bound AudioService, while
 * a bound AudioCacheService tracks downloads and cached files. The list is either built directly
 * from resource arrays or, when Playlist.isExpandable says so, loaded and expanded by the
 * Audio192090_PlaylistManager service, which reports back through local broadcasts. onStart binds
 * both services and registers three broadcast receivers, and onStop undoes all of it, so every
 * service callback and broadcast lands between those two calls. The field playlist is shared with
 * the service: on connect, load and expand it is reconciled so that both hold the same object
 * whenever they describe the same playlist. Shuffle and repeat modes live in a preferences file
 * and are read back on every query, and context menu groups route to caching, ringtone, sharing
 * and track-info actions.
 */
package com.alratec.inc.canto.de.canario.timbrado;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that lists the tracks of a playlist and controls their playback through
 * {@link AudioService AudioService}.
 */
public class Audio192090 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuBuilder {
    private static boolean enabledByDefault = true;
    /**
     * Shared by every instance of this activity; its only use here is isParentReachable, which
     * asks it about the "material" key.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Background colour last applied to the controls bar; set only when onToolbarSwatchReady
     * receives a swatch other than -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the bundle and compared against the no_track string to decide whether a new title may
     * replace it.
     */
    private String statusText;
    /**
     * Filled by onServiceConnected from the binder and cleared only in onDestroy. Binding is
     * asynchronous, so every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * True between the cache service's connect and disconnect callbacks.
     */
    private boolean cacheBound;
    /**
     * Null until the cache connection completes; context menu actions fall back to starting
     * AudioCacheService with an intent while it is null.
     */
    private AudioCacheService audioCacheService;
    private PlaylistLoader playlistLoader;

    /**
     * Dialog ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them, and
     * removeDialog uses them to discard the managed dialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Resource id of the app name, looked up once in onCreate; -1 means not yet resolved. It feeds
     * the fallback share text.
     */
    int appNameId = -1;

    /**
     * View inflated for the track info dialog, kept so onPrepareDialog can fill its fields and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * True from the moment loadTrackInfo shows the info dialog until OK or cancel closes it. After
     * recreation a true value makes onCreate reload the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    // properties for restoring the track info dialog when the activity is recreated
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the description text; written into the bundle only while the dialog shows,
     * otherwise restored as 0 through the getInt default.
     */
    int trackInfoScrollY;
    // track whose info is waiting to be retrieved
    AudioItem pendingTrackItem;
    // background task that retrieves the track info
    MetadataTask metadataTask;
    // URL of the last playlist that had a 7xx error; it is not queried again
    volatile String lastFailedLookupUrl;
    /**
     * Action code (1 ringtone, 2 notification, 3 alarm) waiting on a permission answer; -1 means
     * nothing is pending. Each dialog outcome, permission result and settings result resets it.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position that goes with pendingRequestCode; also -1 when nothing is pending.
     */
    private int pendingItemId = -1;

    /**
     * List shown by the adapter. onServiceConnected may swap it for the service's own object and
     * the manager receiver for the manager's, so code holding an old reference can see a stale
     * list.
     */
    private Playlist playlist;
    /**
     * Started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Created on first use by showToast and reused afterwards.
     */
    private Toast toast = null;
    // placeholder until the toolbar colors are known
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBound is set by the connection callback, serviceBinding as soon as bindService is
     * requested; onStart binds only when both are false, and onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These five flags start true in this class; each gates a context menu entry or the share
     * action, and the matching handler checks the flag again.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. Whichever of
     * onServiceConnected or refreshAdapter first runs with both playlist and service present
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    // broadcast receivers for service messages
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // use local broadcasts within the app for maximum security
    private LocalBroadcastManager localBroadcastManager;

    // RecyclerView that displays the playlist
    protected RecyclerView recyclerView;
    /**
     * Created in onCreate; refreshAdapter scrolls it to the saved index and savePlaybackState
     * reads the first fully visible row from it.
     */
    protected LinearLayoutManager layoutManager;

    // flag to signify the config is changing
    private boolean configurationChanging;

    // true if the playlist is created from a playlist file that needs to be loaded and expanded
    private boolean playlistIsExpandable;

    // true if the first track should be played once the playlist and service are ready
    private boolean playFirstTrack;

    // the menu item for refreshing the playlist, used for animation
    private MenuItem refreshMenuItem;

    // properties for refresh animation
    private boolean startProgressWhenReady;
    /**
     * When true, onCreateOptionsMenu keeps the refresh item; it is set for expandable playlists
     * and survives recreation through the bundle.
     */
    private boolean needRefreshAction;

    // the seek bar control
    private SeekBar seekBar;

    // the time and track labels
    private TextView currentTimeView;
    /**
     * Label views are looked up lazily by their setters; onStop and playTrack null trackTitleView
     * so the next title update looks it up again.
     */
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Looked up in onCreate and again lazily by updatePlayPauseButtons, whichever comes first.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Each tick flips currentTimeView between visible and invisible, so the elapsed time flashes
     * while playback is paused. Started on the Paused state and stopped through stopTimeFlash,
     * which also forces the label visible again.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null)
            {
                if (timeFlashVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeFlashVisible = !timeFlashVisible;
            }
        }
    });

    /**
     * Visibility the blink runnable applies on its next tick; flipped after every tick that finds
     * the label.
     */
    private boolean timeFlashVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that created it; background
     * callbacks use it to touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;

    // subclass used to receive broadcast messages from the service
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service's playlist isSamePlaylist this one, so
            // playback of another playlist never moves these controls or labels.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // PlaybackState.valueOf throws IllegalArgumentException for a name outside the enum
            // and NullPointerException if the STATE extra is missing, so the service must send a
            // valid name.
            if ("com.alratec.inc.canto.de.canario.timbrado.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra("com.alratec.inc.canto.de.canario.timbrado.extra.STATE");
                intent.getIntExtra("com.alratec.inc.canto.de.canario.timbrado.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(playerState)) {
                    case Stopped:
                        // onStop nulls seekBar, so a Stopped broadcast arriving after a restart
                        // looks the view up again before resetting it to 0.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        // show the Play button
                        updatePlayPauseButtons(false);
                        // stop the time from flashing
                        stopTimeFlash();
                        // Stopping blanks the title unless it already reads no_track; a title of
                        // "Song A" becomes "", while no_track stays as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        // show the Play button
                        updatePlayPauseButtons(false);
                        // Paused keeps the last position on screen and starts the blink so the
                        // elapsed time flashes.
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    case Preparing:
                        // Preparing shows the new track's text and the Pause button at once and
                        // zeroes the time, before any position broadcast arrives.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // show the Pause button
                        updatePlayPauseButtons(true);
                        // stop the time from flashing
                        stopTimeFlash();
                        // blank the time
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing goes through refreshPlaybackUi, which also sets the seek maximum,
                    // the total time and restarts the one-second progress runnable.
                    case Playing:
                        // make sure the now playing text is correct
                        refreshPlaybackUi();
                        // show the Pause button
                        updatePlayPauseButtons(true);
                        // stop the time from flashing
                        stopTimeFlash();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so their indicators follow the
                // service; recyclerView is set in onCreate and is not checked for null here.
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else if ("com.alratec.inc.canto.de.canario.timbrado.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is in the same unit as the seek bar maximum taken from getDuration,
                // and is formatted by TimeFormatter for the label.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.alratec.inc.canto.de.canario.timbrado.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.alratec.inc.canto.de.canario.timbrado.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.alratec.inc.canto.de.canario.timbrado.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. A non-empty text received while the
                // service is Stopped is blanked unless the title already reads no_track, matching
                // the Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.alratec.inc.canto.de.canario.timbrado.broadcast.TRACK_CHANGED".equals(action)){
                // refresh handled by the NOW_PLAYING_TEXT_CHANGED broadcast
            } else if ("com.alratec.inc.canto.de.canario.timbrado.broadcast.ERROR".equals(action)) {
                // Error text replaces the track title; a broadcast without a message leaves the
                // title unchanged.
                String errorMessage = intent.getStringExtra("com.alratec.inc.canto.de.canario.timbrado.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // subclass used to receive broadcast messages from the cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Subclass used for synching cache
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            // Walks every playlist item on a worker thread, bringing the cache records in line
            // with the files on disk and with the service's playback, and returns a Boolean
            // telling onPostExecute whether anything changed.
            boolean cacheChanged = false;
            // Without both a playlist and a bound cache service nothing is checked and the result
            // is false.
            if (playlist != null && audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    // When the service is busy with another playlist, the current item is compared
                    // against AudioItem.empty(), so no row counts as the one now playing.
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem nowPlayingAudioItem =
                        isPlayingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int length = playlist.size();
                    for (int i = 0; i < length; ++i) {
                        // Checked once per item so cancel(true) from onStop ends the walk at the
                        // next item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        boolean isNowPlayingAudioItem = audioItem.isSameTrack(nowPlayingAudioItem);
                        // A record marked cached keeps that mark only while caching is enabled and
                        // its non-empty file name resolves to an existing file; otherwise the mark
                        // is cleared and the change is counted.
                        if (audioCacheService.hasCacheItem(uri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                boolean canLoadFromFolder = cachingEnabled && audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(audioCacheService.getCacheFilePath(cacheItem.fileName)).exists();
                                if (!canLoadFromFolder) {
                                    audioCacheService.setCached(uri, false);
                                    cacheChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                // A DOWNLOADED record without the cached mark is promoted to
                                // cached when its file is present, and reset to NONE when it is
                                // not; both outcomes count as a change.
                                boolean canLoadFromFolder = cachingEnabled && audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(audioCacheService.getCacheFilePath(cacheItem.fileName)).exists();
                                if (canLoadFromFolder) {
                                    audioCacheService.setCached(uri, true);
                                } else {
                                    audioCacheService.setState(uri, CacheItem.CacheItemState.NONE);
                                }
                                cacheChanged = true;
                            }

                            // QUEUED records are downloaded only with auto-download on and only
                            // for non-stream audio tracks. PLAYING or STREAMING records of any
                            // track other than the one now playing from this playlist drop to
                            // STOPPED.
                            CacheItem.CacheItemState cacheItemState = cacheItem.state;
                            if (autoDownloadEnabled && cacheItemState == CacheItem.CacheItemState.QUEUED) {
                                if (audioItem.isAudioTrack() && !audioItem.type.isStream()) {
                                    audioCacheService.download(audioItem.uri);
                                }
                            } else if (cacheItemState == CacheItem.CacheItemState.PLAYING ||
                                    cacheItemState == CacheItem.CacheItemState.STREAMING) {
                                if (!isPlayingThisPlaylist || !isNowPlayingAudioItem) {
                                    audioCacheService.setState(uri, CacheItem.CacheItemState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                        }
                        // The track now playing from this playlist gets STREAMING, PLAYING or
                        // PAUSED from the service; a service that is stopped leaves the record as
                        // it is.
                        if (isPlayingThisPlaylist && isNowPlayingAudioItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setState(uri, CacheItem.CacheItemState.STREAMING);
                                } else {
                                    audioCacheService.setState(uri, CacheItem.CacheItemState.PLAYING);
                                }
                                cacheChanged = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setState(uri, CacheItem.CacheItemState.PAUSED);
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // With no audio service bound only the file checks run; no downloads are
                    // started and no playback states are touched.
                    int length = playlist.size();
                    for (int i = 0; i < length; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        if (audioCacheService.hasCacheItem(uri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                boolean canLoadFromFolder = cachingEnabled && audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(audioCacheService.getCacheFilePath(cacheItem.fileName)).exists();
                                if (!canLoadFromFolder) {
                                    audioCacheService.setCached(uri, false);
                                    cacheChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                boolean canLoadFromFolder = cachingEnabled && audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(audioCacheService.getCacheFilePath(cacheItem.fileName)).exists();
                                if (canLoadFromFolder) {
                                    audioCacheService.setCached(uri, true);
                                } else {
                                    audioCacheService.setState(uri, CacheItem.CacheItemState.NONE);
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
            // Boxed result, unwrapped again by onPostExecute on the main thread.
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the walk changed something and the task was not
            // cancelled in the meantime.
            boolean cacheChanged = ((Boolean)result).booleanValue();
            if (!isCancelled()) {
                if (cacheChanged) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    // subclass used to receive broadcast messages from the service
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.alratec.inc.canto.de.canario.timbrado.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.alratec.inc.canto.de.canario.timbrado.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // subclass used to receive broadcast messages from the playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist managerPlaylist;
            Playlist.RepeatMode oldPlaylistRepeatMode;
            Playlist.ShuffleMode oldPlaylistShuffleMode;
            // PLAYLIST_LOADED adopts the manager's list, hands it to the service, saves it and
            // refreshes the playback controls.
            if ("com.alratec.inc.canto.de.canario.timbrado.Audio192090.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // syncService must be computed before this.playlist is replaced, because isSamePlaylist
                // is checked against the playlist the activity had until now.
                boolean syncService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Audio192090.this.playlist));
                // Modes are read from preferences before the swap and written onto the new list,
                // so the user's saved shuffle and repeat choice overrides whatever the loaded file
                // held.
                oldPlaylistRepeatMode = getRepeatMode();
                oldPlaylistShuffleMode = getShuffleMode();
                managerPlaylist = Audio192090_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    Audio192090.this.playlist = managerPlaylist;
                    Audio192090.this.playlist.repeatMode = oldPlaylistRepeatMode;
                    Audio192090.this.playlist.shuffleMode = oldPlaylistShuffleMode;
                    // syncServicePlaylist runs before the adapter refresh, so the service's
                    // current track index is copied onto the new list before its rows are drawn.
                    syncServicePlaylist(Audio192090.this.playlist);
                    refreshAdapter();
                    // sync playlist shuffle and repeat modes
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(Audio192090.this.getRepeatMode());
                    // Writes the adopted list back through the manager's SAVE action.
                    savePlaylist();
                    // When the service had no playlist or held the old one, it receives the new
                    // list again here and restarts from position 0.
                    if (syncService) {
                        audioService.setPlaylist(Audio192090.this.playlist);
                        audioService.startPosition = 0;
                    }
                    // Controls are refreshed against the new list, and the blink restarts if this
                    // playlist is paused.
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkHelper != null) {
                                    blinkHelper.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.alratec.inc.canto.de.canario.timbrado.Audio192090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is built again from the resource arrays through
                // the manager.
                expandPlaylist();
            } else if ("com.alratec.inc.canto.de.canario.timbrado.Audio192090.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // PLAYLIST_EXPANDED follows the loaded path but does not call savePlaylist, since
                // expandPlaylist already passes the save-after-expanding extra; the refresh
                // animation stops even when the manager has no playlist to hand over.
                boolean syncService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Audio192090.this.playlist));
                oldPlaylistRepeatMode = getRepeatMode();
                oldPlaylistShuffleMode = getShuffleMode();
                managerPlaylist = Audio192090_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    Audio192090.this.playlist = managerPlaylist;
                    Audio192090.this.playlist.repeatMode = oldPlaylistRepeatMode;
                    Audio192090.this.playlist.shuffleMode = oldPlaylistShuffleMode;
                    syncServicePlaylist(Audio192090.this.playlist);
                    refreshAdapter();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(Audio192090.this.getRepeatMode());
                    if (syncService) {
                        audioService.setPlaylist(Audio192090.this.playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.alratec.inc.canto.de.canario.timbrado.Audio192090.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.alratec.inc.canto.de.canario.timbrado.Audio192090.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with PlaylistStatus.valueOf; only ERROR_EXPANDING does
                // anything, stopping the refresh animation.
                String statusString = intent.getStringExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping its current track and playback state.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service only when the service has no playlist, holds this very
        // object, or holds a playlist that isSamePlaylist the new one. A service busy with another
        // playlist is left untouched. Callers assign the field playlist before calling, so the
        // isIdenticalTo check compares against the new list.
        if (audioService != null && newPlaylist != null) {
            // A service with no playlist skips the matching below and simply receives the new
            // list.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // copy over current track
                    int oldCurrentTrack = servicePlaylist.getCurrentIndex();
                    if (oldCurrentTrack == -1 ||
                            !AudioItem.areSameTrack(servicePlaylist.getItem(oldCurrentTrack), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            oldCurrentTrack = newPlaylist.indexOf(item);
                            if (oldCurrentTrack == -1) {
                                oldCurrentTrack = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            oldCurrentTrack = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new list's own current
                    // index untouched.
                    if (newPlaylist.isValidIndex(oldCurrentTrack)) {
                        newPlaylist.setCurrentIndex(oldCurrentTrack);
                    }
                }
                // The service's playback state is copied so the rows draw the right playing or
                // paused indicator.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    // ServiceConnection receives a callback from onServiceConnected when system calls bindService()
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
            // cast the IBinder and get AudioService instance
            ServiceBinder binder = (ServiceBinder)serviceBinder;
            // The service comes from the binder's reference; later steps still check audioService
            // for null before using it.
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            // update now playing playback state and time
            refreshPlaybackUi();
            // Restarts the blink when the service is paused on this playlist, so a reconnect shows
            // the same flashing time as a fresh Paused broadcast.
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // start the time flash timer
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            }
            // Syncing with the service's playlist works as follows. If the service holds a
            // non-empty list that isSamePlaylist ours, that list is adopted. If it holds nothing or an
            // empty list, ours is handed over. If it holds a different non-empty list, it is left
            // playing.
            if (playlist != null && audioService != null) {
                // sync with playlist in audio service
                Playlist servicePlaylist = audioService.getPlaylist();
                // Adopting the service's object means this activity and the service share one
                // list, so index changes made by playTrack are seen by both.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumeRequested(false);
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerAdapter;
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // update new or empty service playlist
                    audioService.setPlaylist(Audio192090.this.playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeRequested(false);
                }
                // check if item needs to be played immediately
                if (autoPlayTrack >= 0) {
                    // playTrack needs audioService, which is set by this point; autoPlayTrack
                    // takes priority over playFirstTrack and both are cleared after one play.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }
            // Buttons show the persisted modes, which getShuffleMode and getRepeatMode read from
            // preferences rather than from the service.
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag drops; audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    // ServiceConnection receives a callback from onServiceConnected when system calls bindService()
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
            // cast the IBinder and get service instance
            ServiceBinder binder = (ServiceBinder)serviceBinder;
            // The cache file is selected before the activity's own file is merged into it, and
            // only then does the sync task start, so the task walks the merged records.
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio192090_cache.dat");
            // Each connection starts a fresh sync task; onStop cancels the one held here.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Dropping the cache connection also clears playlistLoader.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    public Audio192090()  {
    }

    /**
     * Called when the activity is created.
     *
     * @param savedInstanceState If the activity is being re-initialized
     *                           after previously being shut down then
     *                           this Bundle contains the data it most
     *                           recently supplied in
     *                           onSaveInstanceState(Bundle)
     *                           Note: Otherwise it is null
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained before onStart, which registers all three receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio192090_activity_title);

        // The stub is replaced with the music_controls layout; if inflation yields nothing the
        // stub is hidden instead.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // must do setInflatedId to -1, otherwise will not be able to find views by id
            viewStub.setInflatedId(View.NO_ID);
            View viewStubInflatedview = viewStub.inflate();
            // hide the controls
            if (viewStubInflatedview == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play and Pause are kept in fields because updatePlayPauseButtons toggles them; the other
        // buttons only need this activity as their click listener.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Prev, next, shuffle and repeat share onClick, which tells them apart by view id.
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // set up the recyclerView that holds the list
        recyclerView = findViewById(R.id.recycler);
        // Row changes do not change the list's own size, which setHasFixedSize lets the
        // RecyclerView rely on.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a recreated activity starts over at -1 and resolves it again.
        if (appNameId == -1) {
            appNameId = AppNameHelper.getAppNameId(this);
        }

        boolean trackWasPending = false;
        // Restores the track info dialog fields, the refresh flags and the title text saved by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedLookupUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem =
                savedInstanceState.getParcelable("GettingTrackInfo");
            // A track whose info was still being fetched at recreation forces an immediate
            // playlist reload below instead of the 24-hour one.
            if (pendingTrackItem != null) {
                trackWasPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title appears at once, before the service connects and refreshPlaybackUi
            // overwrites it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // check the intent to see if should start automatically playing
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launcher did not ask for a track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstTrack = false;
        // When the manager is idle the list is either requested from it (expandable) or built here
        // from resource arrays; when it is busy nothing is built and the list arrives later
        // through a manager broadcast.
        if (!Audio192090_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                                            R.array.Audio192090_track_types,
                                            R.array.Audio192090_track_files);
            if (playlistIsExpandable) {
                // expand playlist file using playlist manager service
                needRefreshAction = true;
                // if track info is showing or pending, reload the playlist right away,
                // otherwise only if it is older than 24 hours
                loadPlaylist(showingTrackInfo || trackWasPending ?
                                0 :
                                86400000L);
            } else {
                // load playlist
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // Uses the same id that expandPlaylist assigns, so both ways of building produce
                // the same playlist identity.
                playlistBuilder.id = "Audio192090/playlist_665582_633959_192090";
                Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.withResources(this,
                            R.array.Audio192090_track_files,
                            R.array.Audio192090_track_titles,
                            R.array.Audio192090_track_descriptions,
                            R.array.Audio192090_track_types);
                // Modes come from preferences so a freshly built list starts with the user's last
                // choice.
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshAdapter();
            }
        } else {
            // After recreation the bundle's flags are kept; only a fresh start recomputes whether
            // the list is expandable.
            if (savedInstanceState == null) {
                playlistIsExpandable =
                    Playlist.isExpandable(this,
                                           R.array.Audio192090_track_types,
                                           R.array.Audio192090_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // Keeps the refresh animation running across recreation while the manager is still
            // expanding.
            if (Audio192090_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // set the volume control stream type so the volume keys
        // interact with your program's audio.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The banner is loaded here and again by onDelayedAdLoad.
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
        // Records the current display rotation.
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display currentDisplay = windowManager.getDefaultDisplay();
        if (currentDisplay != null) {
            lastRotation = currentDisplay.getRotation();
        }
        // -1 asks applyToolbarColors to take its colour from the toolbar theme, since no swatch is
        // known yet.
        applyToolbarColors(-1);
    }

    /**
     * A value of -1 takes the primary colour from the toolbar theme's foreground, otherwise the
     * given swatch colour is used; if the theme id is 0 the previous primaryColor stays.
     */
    private void applyToolbarColors(int calculatedSwatchColor) {
        // determine primary color
        if (calculatedSwatchColor == -1) {
            int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemePrimaryColor(this, toolbarThemeId));
            }
        } else {
            primaryColor = calculatedSwatchColor;
        }
        // Secondary starts equal to primary and becomes a colour that contrasts with the toolbar
        // theme when one is set; shuffle and repeat indicators use it for their inactive look.
        secondaryColor = primaryColor;
        // get toolbar theme color
        int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            // adjust controls so they are visible against light or dark background
            secondaryColor = ThemeUtils.getContrastColor(ThemeUtils.getThemePrimaryColor(this, toolbarThemeId), primaryColor);
        }
        // update play and pause button
        ImageView button = findViewById(R.id.play);
        // Play, pause, prev, next and the time and title labels all get the primary colour with
        // SRC_IN, so only the icon's shape keeps its alpha.
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // update time/title label
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        // update prev and next button
        button = findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // update shuffle and repeat buttons
        button = findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat get the secondary colour here; updateShuffleButton and
        // updateRepeatButton switch them to primary when the mode is active.
        if (button != null) {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int calculatedSwatchColor) {
        // A swatch of -1 leaves the bar's background as it is but still recolours the controls.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout toolbarLayout = findViewById(R.id.music_controls);
            if (toolbarLayout != null) {
                toolbarLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(calculatedSwatchColor);
    }

    private static String getEventKey() {
        // Lowercases "Audio" and appends the suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Called when the activity starts.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is re-read on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding is raised before bindService so a second onStart before the connection
        // completes does not bind twice; both services are bound together and unbound together in
        // onStop.
        if (!serviceBound && !serviceBinding) {
            // Establish a connection with the service, which calls onServiceConnected() when done.
            serviceBinding = true;
            Intent audioServiceIntent =
                new Intent("com.alratec.inc.canto.de.canario.timbrado.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // register a receiver for current playback state from the service
        if (audioServiceReceiver == null) {
            // Each receiver is registered only while its field is null; onStop unregisters it and
            // nulls the field, so each start and stop pair registers exactly once.
            IntentFilter filter = new IntentFilter("com.alratec.inc.canto.de.canario.timbrado.broadcast.STATE_CHANGED");
            filter.addAction("com.alratec.inc.canto.de.canario.timbrado.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.alratec.inc.canto.de.canario.timbrado.broadcast.POSITION_CHANGED");
            filter.addAction("com.alratec.inc.canto.de.canario.timbrado.broadcast.TRACK_CHANGED");
            filter.addAction("com.alratec.inc.canto.de.canario.timbrado.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alratec.inc.canto.de.canario.timbrado.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.alratec.inc.canto.de.canario.timbrado.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alratec.inc.canto.de.canario.timbrado.Audio192090.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.alratec.inc.canto.de.canario.timbrado.Audio192090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.alratec.inc.canto.de.canario.timbrado.Audio192090.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.alratec.inc.canto.de.canario.timbrado.Audio192090.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.alratec.inc.canto.de.canario.timbrado.Audio192090.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Before the connection completes this shows the disconnected state unless audioService
        // survives from an earlier start.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed on restart: an EXPANDED status is expanded again, a
        // SAVED one reloaded when older than 24 hours.
        if (playlistIsExpandable) {
            AdManager.resumeAds();
            PlaylistStatus status = Audio192090_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // reload the playlist file if it is more than 24 hours old
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // save list index and state
        savePlaybackState();
        // Reset here and raised by onRetainCustomNonConfigurationInstance when the activity is
        // about to be recreated.
        configurationChanging = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Retries the banner in the same layout onCreate used.
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Unbinds the service and unregisters the broadcast receivers.
     */
    @Override
    protected void onStop() {
        // Teardown mirrors onStart: the list is saved, the sync task cancelled, both services
        // unbound and all receivers removed.
        super.onStop();
        // if playlist is expandable, save it
        if (playlistIsExpandable && !Audio192090_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is saving or expanding, so a second write does not overlap
            // one already running.
            savePlaylist();
        }
        // cancel(true) makes the sync loop stop at its next isCancelled check and keeps
        // onPostExecute from redrawing the list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both connections are unbound together because onStart binds them together under the same
        // flags.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            unbindService(cacheServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Nulling these views makes the next start look them up again, and a null trackTitleView
        // lets refreshPlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh action view and clears the deferred start flag.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {
        // A fetch still running at destroy is cancelled, and with pendingTrackItem cleared no late
        // result is tied to this instance.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears it
        // again.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called to retrieve per-instance state
     * from an activity before being killed so that the state can be restored in onCreate(Bundle) or
     * onRestoreInstanceState(Bundle) (the Bundle populated by this method will be passed to both).
     *
     * @param bundle The Bundle in which to place the saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The pending track is written only when present; its presence on restore is what makes
        // onCreate reload at once.
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastFailedLookupUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the key is
        // not written and onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        // Dialog text is saved even when the dialog is closed, since showingTrackInfo decides
        // whether it is shown again.
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        // Saved so onCreate can put the same title back before the service reconnects.
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Builds the playlist.
     */
    private void expandPlaylist() {
        // Sends the manager an EXPAND request naming the resource arrays and the playlist file;
        // the result comes back as a PLAYLIST_EXPANDED or ERROR broadcast to
        // PlaylistManagerReceiver.
        Intent playlistManagerIntent =
            new Intent("com.alratec.inc.canto.de.canario.timbrado.Audio192090.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio192090_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio192090/playlist_665582_633959_192090";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        // The manager receives a list with this activity's id, modes and owner before the service
        // is started.
        Audio192090_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        playlistManagerIntent.putExtra(
                "com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio192090_track_files);
        playlistManagerIntent.putExtra(
                "com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio192090_track_titles);
        playlistManagerIntent.putExtra(
                "com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio192090_track_descriptions);
        playlistManagerIntent.putExtra(
                "com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio192090_track_types);
        playlistManagerIntent.putExtra(
                "com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.FILENAME",
                "Audio192090_playlist.json");
        // Asks the manager to save the expanded list, which is why the EXPANDED branch of the
        // receiver does not save it again.
        playlistManagerIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        // The animation starts together with the request and is stopped by the EXPANDED broadcast
        // or by ERROR_EXPANDING.
        startService(playlistManagerIntent);
        startRefreshAnimation();
    }

    /**
     * Builds the RecyclerView adapter
     */
    private void refreshAdapter() {
        // Creates the adapter on first use and afterwards only swaps its playlist, then restores
        // the scroll position and runs any pending auto-play.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(this,
                                                            this,
                                                            this,
                                                            playlist,
                                                            R.layout.audio_list_row_audio192090));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // refresh the list position
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        // Reads listIndex from the activity's own preferences, the file savePlaybackState writes,
        // not the named file used by getPrefs.
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play starts only when the service is stopped, or paused on another playlist, so a
        // paused track from this list is not restarted; e.g. autoPlayTrack 2 with the service
        // playing plays nothing but is still cleared.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no auto-play request and playFirstTrack false, nothing more is done.
                if (!playFirstTrack) {
                    return;
                }
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            playFirstTrack = false;
        }
    }

    /**
     * Plays selected item.
     *
     * @param position The position in the playlist of item that should start playing.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Plays the track at the supplied index through the audio service.
     *
     * @param index The index of the AudioItem to play.
     */
    private void playTrack(int index)  {
        // The index is stored on the playlist first so both the adapter and the service, which
        // receives the same list, see the new current track.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // Nothing is sent when there is no adapter, the adapter has no item at that index, or the
        // service is not connected.
        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
        PlaylistAdapter playlistAdapter =
            (recyclerAdapter != null) ? (PlaylistAdapter)recyclerAdapter : null;
        AudioItem audioItem =
            playlistAdapter != null ? playlistAdapter.getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {
                // Intent that plays track
                audioService.setPlaylist(playlist);
                // Position 0 and no resume request make the track start from its beginning.
                audioService.startPosition = 0;
                audioService.setResumeRequested(false);
                Intent serviceIntent =
                    new Intent(audioService.getPlayAction(), null,
                                         this, audioService.getClass());
                serviceIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.TRACK_INDEX", index);
                startService(serviceIntent);
                // Forces the next title update to look the view up again.
                trackTitleView = null;
                // Without a bound service the play intent is also used to bind; otherwise the
                // controls refresh at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Shared preferences file for this activity.
     */
    private SharedPreferences getPrefs() {
        // Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, shared by the mode getters
        // and setters.
        return getSharedPreferences("com.alratec.inc.canto.de.canario.timbrado.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Sets the playlist repeat mode
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatModeMessage) {
        // sync with playlist in audio service
        if (audioService != null) {
            // The mode goes to the service, the playlist, the button and the preferences file in
            // that order; commit writes synchronously, and a null or empty message shows no toast.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            // repeat mode is stored in the playlist
            playlist.repeatMode = repeatMode;
        }
        // button to update repeat mode
        updateRepeatButton(repeatMode);
        // save
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // toast
        if (repeatModeMessage != null && repeatModeMessage.length() > 0) {
            showToast(repeatModeMessage);
        }
    }

    /**
     * Sets the playlist shuffle mode
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String shuffleModeMessage) {
        // shuffle mode is stored in the playlist
        if (playlist != null) {
            // Turning shuffle on reshuffles this playlist each time; turning it off only changes
            // the mode field.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // sync with playlist in audio service
        Playlist servicePlaylist =
            (audioService != null) ? audioService.getPlaylist() : null;
        // The service's list gets the same mode and is reshuffled only when sharesShuffleOrder is
        // false for this playlist or there is none, so a service list already sharing the new
        // order is not shuffled a second time.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.sharesShuffleOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // button to update shuffle mode
        updateShuffleButton(shuffleMode);
        // save
        SharedPreferences prefs = getPrefs();
        // Stored under PLAYLIST_MODE, the key getShuffleMode reads.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // toast
        if (shuffleModeMessage != null && shuffleModeMessage.length() > 0) {
            showToast(shuffleModeMessage);
        }
    }

    /**
     * Gets the playlist repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The stored name wins, with OFF as the default, e.g. a stored "ONE_TRACK" gives
        // ONE_TRACK. The playlist, service and OFF fallbacks apply only when the preferences
        // object is null.
        Playlist.RepeatMode playlistRepeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // RepeatMode.valueOf throws IllegalArgumentException if the stored name is not an enum
            // constant.
            playlistRepeatMode = Playlist.RepeatMode.valueOf(
            prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (playlistRepeatMode == null) {
            if (playlist != null) {
                playlistRepeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    playlistRepeatMode = audioService.getRepeatMode();
                } else {
                    playlistRepeatMode = Playlist.RepeatMode.OFF; // default
                }
            }
        }
        return playlistRepeatMode;
    }

    /**
     * Gets the playlist shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: the stored PLAYLIST_MODE name, defaulting to SEQUENTIAL,
        // wins over the playlist and the service.
        Playlist.ShuffleMode playlistShuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // ShuffleMode.valueOf throws IllegalArgumentException for a stored name outside the
            // enum.
            playlistShuffleMode = Playlist.ShuffleMode.valueOf(
            prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (playlistShuffleMode == null) {
            if (playlist != null) {
                playlistShuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    playlistShuffleMode = audioService.getShuffleMode();
                } else {
                    playlistShuffleMode = Playlist.ShuffleMode.SEQUENTIAL; // default
                }
            }
        }
        return playlistShuffleMode;
    }

    /**
     * Saves the list index, player state and current track in the activity's preference file.
     */
    private void savePlaybackState() {
        // Nothing is saved when there is no layout manager yet.
        int listIndex = 0;
        if (layoutManager != null) {
            // Stores the first fully visible row; NO_POSITION, e.g. with an empty list, becomes 0.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            // save
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // Player state and current track are written only with a playlist;
                    // currentTrack may be -1 when no track is selected.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // called when the options menu is created
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned as an action when sharing is on; the refresh item is kept only
        // for lists that can be refreshed.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Keeping a reference lets start and stop of the refresh animation reach the item; a start
        // requested before the menu existed is carried out now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            // remove the refresh menu item
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry for the current shuffle mode: SEQUENTIAL checks off, any other
        // mode checks on.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int menuItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                // if shuffle mode is on, check the shuffle mode on item,
                // if shuffle mode is off, check the shuffle mode off item
                item = submenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        // ALL_TRACKS maps to repeat_mode_all, ONE_TRACK to repeat_mode_single and any other mode
        // to repeat_mode_off.
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int menuItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    default:
                        // R.id.repeat_mode_off
                        break;
                }
                item = submenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // called when menu item selected
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cases that set result consume the item; the rest, including the shuffle entries, are
        // passed on to the base class as well.
        boolean result = false;
        int itemId = item.getItemId();
        switch (itemId) {
            // Only shows the no_current_track message; the list is not scrolled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // Sends the service's stop action when connected; the item counts as handled either
            // way.
            case R.id.stop:
                if (audioService != null) {
                    // Intent that stops playing
                    Intent serviceIntent =
                        new Intent(audioService.getStopAction(), null, this,
                                             audioService.getClass());
                    startService(serviceIntent);
                }
                result = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat entries take effect only with a playlist loaded.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            // The list position is saved first so refreshAdapter scrolls back to it once the
            // expanded list arrives.
            case R.id.refresh:  // refresh the current track list
                savePlaybackState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                result = true;
                break;
            // With a service track, the text is listening_to around the now-playing text, then the
            // item's URI after a space; otherwise buildShareText describes the playlist's current
            // item, and an empty result falls back to the app name.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String shortText = audioService.getNowPlayingText();
                    if (shortText != null && shortText.length() > 0) {
                        if (!shortText.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, shortText);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = buildShareText(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                result = true;
                break;
        }
        if (result || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * True only with a connected service and a playlist that isSamePlaylist the one the service
     * holds.
     */
    private boolean isPlayingThisPlaylist() {
        Playlist servicePlaylist =
            (audioService != null) ? audioService.getPlaylist() : null;
        // Compares with isSamePlaylist rather than identity, so an equal copy of the playlist in the
        // service still counts.
        return audioService != null && playlist != null && playlist.isSamePlaylist(servicePlaylist);
    }

    /**
     * Context menu for playlist items.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // The group id of each entry names the action and the item id carries the list position;
        // onContextItemSelected decodes both.
        if (playlist == null) {
            return;
        }
        // Invalid positions produce no menu at all.
        if (!playlist.isValidIndex(position)) {
            return;
        }
        final int TRACK_INFO_GROUP = 6;
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            contextMenu.add(TRACK_INFO_GROUP, position, Menu.NONE,
                                R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone is offered only on devices isTelephonyPhone accepts; notification and alarm
        // have no such check.
        if (ringtoneEnabled && isTelephonyPhone()) {
            contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            contextMenu.add(2, position, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            contextMenu.add(3, position, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
        // Groups 11-19 are offered under the conditions their handlers check.
        if (audioItem != null) {
            // Download entries appear only for non-stream audio tracks, cancel only while the
            // cache service is bound.
            if (audioItem.isAudioTrack() && !audioItem.type.isStream()) {
                contextMenu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                contextMenu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
            }
            if (audioCacheService != null) {
                contextMenu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
            }
            // Streams get group 15 and other tracks group 14; both are handled the same way.
            contextMenu.add(audioItem.type.isStream() ? 15 : 14, position, Menu.NONE, R.string.audio_context_menu_play);
            // Delete is offered for every non-null item, cached or not.
            contextMenu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
        }
        // Pause and stop appear only for the current track of this playlist while the service
        // plays this playlist.
        boolean isCurrentTrack = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);
        if (isCurrentTrack) {
            contextMenu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
            contextMenu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
        }
        // Restart also appears for other tracks when both services are bound, in which case it
        // only resets the stored progress.
        if (isCurrentTrack || (audioService != null && audioCacheService != null)) {
            contextMenu.add(18, position, Menu.NONE, R.string.audio_context_menu_restart);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Group ids mirror onCreateItemContextMenu; the item id is the list position.
        final int TRACK_INFO_GROUP = 6;
        int itemId = item.getItemId();
        // An item id of -1 falls through to the base class.
        if (itemId != -1) {
            switch (item.getGroupId()) {
                // The write-settings permission is checked first; with it, the storage check
                // follows, and without it, the settings screen is requested and onActivityResult
                // resumes the flow.
                case 1:  // Set as Ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(1, itemId);
                        } else {
                            requestWriteSettings(1, itemId);
                        }
                    }
                    return true;
                case 2:  // Set as Notification sound
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(2, itemId);
                        } else {
                            requestWriteSettings(2, itemId);
                        }
                    }
                    return true;
                case 3:  // Set as Alarm sound
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(3, itemId);
                        } else {
                            requestWriteSettings(3, itemId);
                        }
                    }
                    return true;
                // Shares the selected item's text, falling back to the app name when
                // buildShareText returns an empty string.
                case 4:  // Share
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String shareText = buildShareText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppNameHelper.getAppName(this, appNameId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    return true;
                // Downloads a non-stream track and has it played when the download ends, by giving
                // the cache service a PendingIntent that starts the audio service's PLAY action
                // for this position.
                case 11:  // download the track and play it when done
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioItem.isAudioTrack()) {
                                if (!audioItem.type.isStream()) {
                                    // Distinct request codes keep the play and load PendingIntents
                                    // from matching one another or earlier ones.
                                    int notificationId = IdGenerator.nextId();
                                    Playlist playlist = this.playlist;
                                    String audioItemTitle = audioItem.title;
                                    Intent playActionIntent =
                                        new Intent(
                                                "com.alratec.inc.canto.de.canario.timbrado.audio.action.PLAY",
                                                null, this, AudioService.class);
                                    playActionIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.TRACK_INDEX", itemId);
                                    playActionIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.PLAYER_TYPE", 0);
                                    if (playlist != null) {
                                        playActionIntent.putExtra(
                                                "com.alratec.inc.canto.de.canario.timbrado.extra.PLAYLIST_ID",
                                                playlist.id);
                                    }
                                    playActionIntent.putExtra(
                                            "com.alratec.inc.canto.de.canario.timbrado.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio192090_PlaylistManager.getActionPrefix());
                                    if (audioItemTitle != null && !audioItemTitle.isEmpty()) {
                                        playActionIntent.putExtra(
                                                "com.alratec.inc.canto.de.canario.timbrado.extra.TITLE",
                                                audioItemTitle);
                                    }
                                    // intent that reloads the playlist before playing
                                    Intent loadPlaylistIntent =
                                            Audio192090_PlaylistManager.createLoadIntent(
                                                    this,
                                                    "Audio192090_playlist.json");
                                    // The load intent rides inside the play intent so the playlist
                                    // file can be reloaded before the track is played.
                                    PendingIntent loadPendingIntent =
                                        PendingIntent.getService(
                                            this,
                                            IdGenerator.nextId(),
                                            loadPlaylistIntent, 0);
                                    playActionIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.PLAYLIST_LOAD_INTENT",
                                                              loadPendingIntent);
                                    PendingIntent playPendingIntent = PendingIntent.getService(
                                            this,
                                            notificationId, playActionIntent, 0);
                                    // A null PendingIntent shows the failure toast and starts
                                    // nothing.
                                    if (playPendingIntent != null) {
                                        // With a bound cache service the download starts directly;
                                        // otherwise AudioCacheService is started with the URI,
                                        // AUTOPLAY true and the play intent.
                                        if (audioCacheService != null) {
                                            audioCacheService.startDownload(
                                                audioItem.uri, false, true, playPendingIntent);
                                        } else {
                                            // start the cache service to download the track
                                            Intent cacheIntent =
                                                new Intent("com.alratec.inc.canto.de.canario.timbrado.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                            cacheIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.FROM_URI",
                                                    audioItem.uri);
                                            cacheIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.AUTOPLAY",
                                                    true);
                                            cacheIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.AUTOPLAY_INTENT",
                                                    playPendingIntent);
                                            startService(cacheIntent);
                                        }
                                        getEventKey();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(
                                                this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    return true;
                // Queues a download without auto-play, either directly or by starting the cache
                // service with AUTOPLAY false.
                case 12:  // queue the track for download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioItem.isAudioTrack()) {
                                if (!audioItem.type.isStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri);
                                    } else {
                                        // start the cache service to download the track
                                        Intent cacheIntent =
                                            new Intent("com.alratec.inc.canto.de.canario.timbrado.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        cacheIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.FROM_URI",
                                                audioItem.uri);
                                        cacheIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.AUTOPLAY",
                                                false);
                                        startService(cacheIntent);
                                    }
                                }
                            }
                        }
                    }
                    return true;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:  // cancel the download of the audio cache item
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                // Both play groups go through playTrack, which changes the current index and
                // starts the service.
                case 14:  // play
                    playTrack(itemId);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    return true;
                case 15:  // play
                    playTrack(itemId);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    return true;
                // Pause takes effect only when the service plays this playlist and the chosen row
                // is its current track.
                case 16:  // pause the current track
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
                        if (isSamePlaylist && playlist.isCurrentIndex(itemId)) {
                            // Intent that pauses playing
                            audioService.startPosition = 0;
                            audioService.setResumeRequested(false);
                            Intent serviceIntent =
                                new Intent(audioService.getPauseAction(), null, this,
                                                     audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    return true;
                // Stop has the same guard as pause.
                case 17:  // stop the current track
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
                        if (isSamePlaylist && playlist.isCurrentIndex(itemId)) {
                            // Intent that stops playing
                            audioService.startPosition = 0;
                            audioService.setResumeRequested(false);
                            Intent serviceIntent =
                                new Intent(audioService.getStopAction(), null, this,
                                                     audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    return true;
                // For the current track the service seeks to 0 and the stored progress is reset;
                // for any other track only the stored progress is reset, which needs the cache
                // service.
                case 18:  // rewind the current track and reset its cache progress
                    if (audioService != null && playlist != null) {
                        boolean refreshNeeded = false;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
                        if (isSamePlaylist && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setResumeRequested(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemKey(itemId), 0);
                            }
                            refreshNeeded = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemKey(itemId), 0);
                            refreshNeeded = true;
                        }
                        if (refreshNeeded) {
                            // notify data set to refresh indicator
                            RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                            if (recyclerAdapter != null) {
                                recyclerAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                // Deletes through the bound cache service, or starts it with the DELETE action
                // when it is not bound.
                case 19:  // delete the cached track
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                // start the cache service to delete the cached track
                                Intent cacheIntent =
                                    new Intent("com.alratec.inc.canto.de.canario.timbrado.AudioCache.action.DELETE", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.FROM_URI",
                                        audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    return true;
                // Stores the item and shows the progress dialog; onPrepareDialog for that dialog
                // starts the fetch.
                case TRACK_INFO_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isStream();
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    return true;
            }
        }
        // Unknown groups, and any item id of -1, go to the base class.
        return super.onContextItemSelected(item);
    }

    /**
     * The pending pair is stored first so the permission dialog and onRequestPermissionsResult can
     * finish the action later; without the storage permission this returns after asking.
     */
    private void checkStoragePermissionThenSet(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // A rationale dialog is shown before asking again when the platform says one is due;
            // its negative button and cancel clear the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Display an explanation to the user, then request the permission.
                    showPermissionDialog(getString(R.string.file_save_permission_request),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case Dialog.BUTTON_POSITIVE:
                                        // The request code equals the action code, 1 to 3, so
                                        // onRequestPermissionsResult maps it straight back to a
                                        // sound type.
                                        ActivityCompat.requestPermissions(Audio192090.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                        case Dialog.BUTTON_NEGATIVE:
                                        default:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                    }
                                }
                            },
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    pendingRequestCode = -1;
                                    pendingItemId = -1;
                                }
                            }
                    );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            return;
        }
        // With the permission already granted the sound is set at once and the pending pair
        // cleared.
        switch (requestCode)
        {
            // Set as Ringtone
            case 1:
                setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            // Set as Notification sound
            case 2:
                setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            // Set as Alarm sound
            case 3:
                setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                         DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument.
        new AlertDialog.Builder(
            this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            // An empty result array, as on a cancelled request, falls through without setting
            // anything.
            case 1: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
            }
            break;
            }
            case 2: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
            }
             break;
            }
            case 3: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
            }
            break;
            }
            // other cases
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending pair is cleared whatever the outcome, including codes handled by the base
        // class.
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /*
     * Asks the user to allow modifying system settings before setting a sound
     */
    private void requestWriteSettings(int requestCode, int itemId) {
        // store item id for onActivityResult
        pendingRequestCode = requestCode;
        // Stored for onActivityResult, which resumes the action once the settings screen returns.
        pendingItemId = itemId;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                            Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.alratec.inc.canto.de.canario.timbrado"));
                            // Request code 50 is the value onActivityResult checks for.
                            startActivityForResult(intent, 50);
                            break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                            pendingRequestCode = -1;
                            pendingItemId = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                }
        );
    }

    private boolean canWriteSettings() {
    	boolean writeSettingsSpecialPermission = true;
        // Before API 23 there is no separate write-settings permission, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        	writeSettingsSpecialPermission =
                 Settings.System.canWrite(this);
        }
        return writeSettingsSpecialPermission;
    }

    void loadTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clears the running task and pending item, then posts the dialog work to the handler so
        // it runs on the activity's thread.
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Only a non-null info object other than the one ShoutcastInfo.empty() returns
                    // adds stream details; the comparison is by reference.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String endOfLine = System.getProperty("line.separator");
                        // A song title is appended after a blank line, e.g. item "A" and song "B"
                        // give "A", two line separators and "B".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + endOfLine + endOfLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds the online or offline line, then current and unique listeners,
                        // peak, maximum and bitrate, each on its own line.
                        StringBuilder shoutcastText = new StringBuilder();
                        shoutcastText.append(getString(info.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline)).append(endOfLine)
                            .append(getString(R.string.metadata_current_listeners,
                                Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                            .append(endOfLine)
                            .append(getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(info.peakListeners)))
                            .append(endOfLine)
                            .append(getString(R.string.metadata_max_listeners,
                                Integer.valueOf(info.maxListeners)))
                            .append(endOfLine)
                            .append(getString(R.string.metadata_bitrate,
                                Integer.valueOf(info.bitrate)));
                        trackInfoShoutcast = shoutcastText.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked here, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes from the playlist item rather than the fetched info.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /*
     * Returns true if the URL is not null and doesn't match lastFailedLookupUrl.
     */
    private boolean isDifferentFromLastBad(String url) {
        // A null URL counts as not different, so nothing is queried for it. For example, with
        // lastFailedLookupUrl null, "x" gives true.
        if (url != null) {
            // For example, with lastFailedLookupUrl set to "x", "x" gives false and "y" gives
            // true.
            if (!url.equals(lastFailedLookupUrl)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the track info dialogs.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // Managed dialogs: these are created once per id and reused until removeDialog discards
        // them.
        Dialog dialog = null;
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                // The view is kept in trackInfoView so onPrepareDialog can fill it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a later recreation does
                                // not show the dialog again.
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }
                    )
                    .create();
                break;

            // Cancelling the progress dialog cancels a running fetch, forgets the pending track
            // and removes the dialog so the next request creates a fresh one; with no task running
            // nothing is cleared.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
                );
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog, including the re-show after recreation, so a restored pending
        // track starts a new fetch here.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Fields are filled only while showingTrackInfo is true; each section below is
                // shown with its value or hidden entirely when the value is null or empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView =
                        trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the track_has_no_title text instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // show or hide the Artist
                    View artistHeadingView =
                        trackInfoView.findViewById(R.id.artist_heading);
                    // Heading, divider and text of each section share one visibility, so an empty
                    // value leaves no gap in the dialog.
                    View artistLineView =
                        trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // show or hide the Album
                    View albumHeadingView =
                            trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView =
                            trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // show or hide the year
                    View yearHeadingView =
                            trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView =
                            trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // show or hide the Shoutcast information
                    View shoutcastHeadingView =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // show or hide the description
                    View descriptionHeadingView =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView =
                            trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // restore the scroll position
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the text has been laid out.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }

                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // get the info on a background thread
                final AudioItem item = pendingTrackItem;
                // Streams are queried over the network, assets through an asset descriptor, and
                // anything else as a file; each task reports to a listener for this item.
                if (item != null) {
                    // Live streams are queried as Shoutcast unless their URL equals lastFailedLookupUrl.
                    // In that case the empty info is shown at once without a network request.
                    if (item.type.isStream()) {
                        // is a Shoutcast stream
                        if (isDifferentFromLastBad(item.uri)) {
                            // The fetch is skipped when the stream's URI equals
                            // lastFailedLookupUrl, and the basic info is posted instead.
                            pendingTrackItem = item;
                            MetadataFetchTask shoutcastTask = new MetadataFetchTask(new Audio192090_MetadataListener(this, item));
                            metadataTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                        } else {
                            // no point trying because of last bad Shoutcast info
                            handler.post(new Audio192090_BasicTrackInfo(this, item));
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoListener metadataListener = new Audio192090_TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            // is an asset
                            AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                            metadataTask = assetTask;
                            // Assets inside a playlist folder are opened as folder/file, e.g.
                            // "tracks" and "a.mp3" give "tracks/a.mp3"; an empty folder uses the
                            // file name alone.
                            String assetPath = null;
                            try {
                                String filename = item.uri;
                                String audioFolder = playlist.folder;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    assetPath = audioFolder + "/" + filename;
                                } else {
                                    assetPath = filename;
                                }
                                // AssetManager.openFd throws for missing or compressed assets.
                                // That case is caught below and closes the progress dialog with
                                // the failure toast.
                                AssetFileDescriptor fileDescriptor = getAssets().openFd(assetPath);
                                assetTask.execute(new AssetFileDescriptor[]{fileDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // On failure the task and pending track are cleared and the
                                // failure handler is posted.
                                metadataTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Audio192090_TrackInfoFailure(this));
                                }
                            }
                        } else {
                            // is a file
                            FileMetadataTask fileTask = new FileMetadataTask(metadataListener);
                            // File tracks are read from their URI by a FileMetadataTask.
                            metadataTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // no point trying
                    if (handler != null) {
                        // Without a pending track there is nothing to fetch, so removal of the
                        // progress dialog is posted to the handler rather than done inside this
                        // callback.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Handles the return from the write-settings screen opened by requestWriteSettings, deciding
     * by canWriteSettings rather than by resultCode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == 50)
        {
            // Make sure the request was successful
            if (canWriteSettings()) {
                // Retry if pending item is set
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    // With the permission now granted, the stored action resumes at the storage
                    // permission check.
                    checkStoragePermissionThenSet(pendingRequestCode, pendingItemId);
                }
            } else {
                // Still without the permission, the pending action is dropped.
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true if the device is a phone that supports the telephony calling API.
     */
    private boolean isTelephonyPhone() {
        final TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, as on a device
        // without calling, returns false.
        boolean telephonyPhone = telephonyManager == null ||
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return telephonyPhone;
    }

    private void setAsSound(int itemId, int ringtoneType) {
        // External storage must be mounted; otherwise a toast names the sound type and nothing is
        // started.
        final boolean externalStorageAvailable =
            Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (externalStorageAvailable) {
            AudioItem audioItem = null;
            if (playlist != null) {
                // An out-of-range position yields a null item and the could-not-get-item toast.
                if (playlist.isValidIndex(itemId)) {
                    audioItem = playlist.getItem(itemId);
                }
                if (audioItem != null) {
                    // Live streams cannot be set as a sound and are refused with a toast naming
                    // the type.
                    if (audioItem.type.isStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    } else {
                        // Ringtones need a phone; notification and alarm sounds are allowed on any
                        // device.
                        if (isTelephonyPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // SetRingtoneService receives the item, the playlist folder and the
                            // sound type; its outcome comes back as broadcasts to
                            // SetRingtoneReceiver.
                            Intent setRingtoneServiceIntent =
                                new Intent(this, SetRingtoneService.class);
                            setRingtoneServiceIntent.
                                putExtra("com.alratec.inc.canto.de.canario.timbrado.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setRingtoneServiceIntent.
                                putExtra("com.alratec.inc.canto.de.canario.timbrado.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneServiceIntent.
                                putExtra("com.alratec.inc.canto.de.canario.timbrado.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneServiceIntent);
                        } else {
                            Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int ringtoneType) {
        // Maps the three RingtoneManager types to their display names; callers pass only those
        // three.
        String soundTypeName = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                // Any other type throws, which the callers here never trigger.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return soundTypeName;
    }

    private String buildShareText(AudioItem audioItem) {
        // A null item, or one with neither title nor URI, yields an empty string.
        String shareText = "";
        if (audioItem != null) {
            String shortText = audioItem.title;
            if (shortText != null && shortText.length() > 0) {
                String artistText = audioItem.artist;
                String albumText = audioItem.album;
                String yearText = audioItem.year;
                boolean hasArtist = artistText != null &&
                    artistText.length() > 0;
                boolean hasAlbum = albumText != null &&
                    albumText.length() > 0;
                boolean hasYear = yearText != null &&
                    yearText.length() > 0;
                // Present parts follow the title in brackets, separated by commas, e.g. title
                // "Song", artist "Band", no album, year "Y" gives "Song (Band, Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    shortText += " (";
                    if (hasArtist) {
                        shortText += artistText;
                        if (hasAlbum) {
                            shortText += ", " + albumText;
                        }
                        if (hasYear) {
                            shortText += ", " + yearText;
                        }
                    } else if (hasAlbum) {
                        shortText += albumText;
                        if (hasYear) {
                            shortText += ", " + yearText;
                        }
                    } else {
                        // must have year
                        shortText += yearText;
                    }
                    shortText += ")";
                }
                // A URI, when present, is appended after a space.
                if (audioItem.hasUri()) {
                    if (shortText.length() > 0) {
                        shortText += " ";
                    }
                    shortText += audioItem.uri;
                }
                shareText = shortText;

            } else {
                // Without a title, the URI alone is used.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    shareText = audioItem.uri;
                }
            }
        }
        // A found text is wrapped in the listening_to string; with no part found it stays empty.
        return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : shareText;
    }

    /**
     * Called when a view has been clicked.
     *
     * @param view The view that was clicked.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            // Play sends the service this playlist and its current index; pause and stop send
            // actions; prev and next move the service or, when another list plays, only this
            // list's cursor.
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The service gets this playlist before the play intent, so the index below
                    // refers to this list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent audioServiceIntent =
                        new Intent(
                            audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // The index may be -1 when no track has been picked; it is 0 only when there
                    // is no playlist.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    audioServiceIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.TRACK_INDEX", trackIndex);
                    audioServiceIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.PLAYER_TYPE", 0);
                    startService(audioServiceIntent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent audioServiceIntent =
                        new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(audioServiceIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent audioServiceIntent =
                        new Intent(
                                audioService.getStopAction(),
                                null, this, audioService.getClass());
                    startService(audioServiceIntent);
                }
            } else if (viewId == R.id.prev) {
                // When this playlist is not playing, only the list's cursor moves and the rows
                // redraw; nothing starts playing.
                if (isPlayingThisPlaylist()) {
                    Intent audioServiceIntent =
                        new Intent(audioService.getPreviousAction(), null, this,
                                    audioService.getClass());
                    startService(audioServiceIntent);
                } else {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist , Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                // Next mirrors prev, advancing with the MANUAL reason when the service plays
                // another list.
                if (isPlayingThisPlaylist()) {
                    Intent audioServiceIntent =
                        new Intent(
                                audioService.getNextAction(),
                                null, this, audioService.getClass());
                    startService(audioServiceIntent);
                } else {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist , Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, showing the matching toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // cycle through repeat modes OFF, SINGLE, ALL
                Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
                // Each click moves one step, e.g. OFF becomes ONE_TRACK, ONE_TRACK becomes
                // ALL_TRACKS and ALL_TRACKS becomes OFF.
                switch (playlistRepeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // Refresh animation methods
    /**
     * Play animation
     */
    private void startRefreshAnimation() {
        // Without the menu item yet, the start is deferred through startProgressWhenReady, which
        // onCreateOptionsMenu checks.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Stop animation
     */
    private void stopRefreshAnimation() {
        // Also clears a deferred start, so a later menu creation does not start the animation.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Updates the seek bar and current time every second while audio is playing
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Re-posts itself every second while the service is playing; it stops once playback
            // stops or seekBar is null.
            if (audioService != null) {
                // see if the seek bar exists
                if (seekBar != null) {
                    int currentTimeMillis = audioService.getCurrentPosition();
                    // A position of -1 from the service sets the bar to -1 and the label to 0:00.
                    if (currentTimeMillis != -1) {
                        seekBar.setProgress(currentTimeMillis);
                        setCurrentTimeText(TimeFormatter.format(currentTimeMillis));
                    } else {
                        seekBar.setProgress(currentTimeMillis);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // update seek bar every second so time display updates correctly
                        long progressInterval = 1000;
                        // The next tick is queued on the seek bar itself, so it runs on the UI
                        // thread.
                        seekBar.postDelayed(progressRunnable, progressInterval);
                    }
                }
            }
        }
    };

    /**
     * Refreshes the buttons and now playing text
     */
    private void refreshPlaybackUi() {
        // set the seek bar progress and handler
        seekBar = findViewById(R.id.seekbar);
        // Looks the seek bar up afresh each time; without it nothing is refreshed.
        if (seekBar != null) {
            // Controls are live only when the service is connected and playing this playlist;
            // otherwise everything is reset to a disabled, no_track state.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // set the seek maximum
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the view is not cached, no status exists or
                    // the status is no_track, so an error message shown earlier stays.
                    if (trackTitleView == null || statusText == null
                        || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // A -1 position or duration shows 0:00, matching progressRunnable.
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalDurationMillis = audioService.getDuration();
                    if (totalDurationMillis != -1) {
                        setTotalTimeText(TimeFormatter.format(totalDurationMillis));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // keep the seek bar updated while playing
                    if (audioService.isPlaying()) {
                        // Starts the one-second updates; progressRunnable keeps them going.
                        long progressInterval = 1000;
                        seekBar.postDelayed(progressRunnable, progressInterval);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // set the seek listener
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        // Only user drags seek, and only while this playlist plays; the time label
                        // follows the drag either way.
                        @Override
                        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                            // Changes made by the code itself, such as progress updates, are
                            // ignored here.
                            if (fromUser && audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar bar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar bar) {
                        }
                    }
                );
                // show either the Play or the Pause button
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // not connected or playing another playlist
                seekBar.setEnabled(false);
                // The disconnected state zeroes both times, shows no_track and redraws the rows.
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                // Also updates statusText, which later decides whether the service's text may
                // replace it.
                setTrackTitle(getString(R.string.no_track));
                // stop the time from flashing
                stopTimeFlash();
                // refresh track labels
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Request to load playlist using the playlist manager service
     */
    private void loadPlaylist(long maxAge) {
        // maxAge is the age in milliseconds beyond which the manager reloads the file, e.g. 0
        // forces a reload and 86400000 allows a day.
        Intent playlistManagerIntent =
            new Intent("com.alratec.inc.canto.de.canario.timbrado.Audio192090.PlaylistManager.action.LOAD",
                    null, this, Audio192090_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.FILENAME",
                "Audio192090_playlist.json");
        // maximum age in milliseconds allowed before reloading (or expanding) playlist file
        playlistManagerIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        // The result arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
        startService(playlistManagerIntent);
    }

    /**
     * Request to save playlist using the playlist manager service
     */
    private void savePlaylist() {
        // The manager's current playlist is set to this one before the SAVE request starts.
        Intent playlistManagerIntent =
            new Intent("com.alratec.inc.canto.de.canario.timbrado.Audio192090.PlaylistManager.action.SAVE",
                    null, this, Audio192090_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.FILENAME",
                                       "Audio192090_playlist.json");
        Audio192090_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistManagerIntent);
    }

    /**
     * Sets the Play and Pause buttons based on arguments.
     *
     * @param isPlayingMaybeDifferentPlaylist If true and this playlist is playing, the Pause button is
     *                                        displayed and Play button hidden. Otherwise, the Play
     *                                        button is displayed and Pause button hidden.
     */
    private void updatePlayPauseButtons(boolean isPlayingMaybeDifferentPlaylist) {
        // Pause shows only when the caller says playing and the service plays this playlist, e.g.
        // another list playing keeps Play visible.
        boolean isPlayingThisPlaylist =
            isPlayingMaybeDifferentPlaylist && isPlayingThisPlaylist();
        // Buttons are looked up lazily in case onCreate ran before the controls existed.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE keeps the current drawable and uses the primary colour; any other mode
            // resets the drawable with the secondary colour.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        ImageView button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            // Active modes use the primary colour and OFF the secondary; ONE_TRACK also swaps in
            // the repeat-one icon.
            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(
                            ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows a toast with the message if specified, reusing the same toast.
     */
    private void showToast(String message) {
        // Null or empty messages show nothing; reusing one Toast lets a new message replace the
        // text of the one showing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String timeString) {
        // Both time setters look their label up on first use and do nothing while it is missing.
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the label is missing, so the text is still saved and
        // restored.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void stopTimeFlash() {
        // The label is forced visible because the blink may have left it hidden; nothing happens
        // before currentTimeView has been looked up.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Gets the activity type to be used for analytics.
     *
     * @return "Audio".
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        // Constant type string reported to analytics.
        return "Audio";
    }

    /**
     * Gets the activity title to be used for analytics.
     *
     * @return R.string.Audio192090_activity_title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        // Title reported to analytics, read from the same string resource as the toolbar title.
        return getString(R.string.Audio192090_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // The base class is told not to apply a custom window colour.
        return false;
    }

    /**
     * Returns false since this activity is not a detail activity.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen is reachable is decided by the shared helper for the
        // "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        // The toolbar is enabled for this screen.
        return true;
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main as the content layout.
        setContentView(R.layout.audio_main);
    }
}
