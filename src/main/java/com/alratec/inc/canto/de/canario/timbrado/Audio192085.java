/*
 * Shows one playlist of audio tracks with transport controls, and keeps it in step with a bound
 * AudioService that plays the tracks and a bound AudioCacheService that downloads them. The
 * playlist comes from one of two places. It is built directly from resource arrays, or it is
 * loaded or expanded by the Audio192085_PlaylistManager service, whose result comes back as local
 * broadcasts that PlaylistManagerReceiver stores in the shared playlist field and passes to the
 * player. Player changes come back through AudioServiceReceiver broadcasts and a once-per-second
 * progress poll, and CacheSyncTask reconciles per-track cache flags after each cache connection.
 * The order of calls matters: onStart binds both services and registers the receivers, and onStop
 * saves, cancels, unbinds and unregisters them. Long-pressing a row opens a context menu whose
 * entries use the group id to pick the action and the item id to carry the playlist position.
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
import android.text.format.DateUtils;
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

import com.alratec.inc.canto.de.canario.timbrado.AudioService.PlaybackState;
import com.alratec.inc.canto.de.canario.timbrado.CacheItem.CacheItemState;
import com.alratec.inc.canto.de.canario.timbrado.Playlist.AdvanceReason;
import com.alratec.inc.canto.de.canario.timbrado.Playlist.PlaylistBuilder;
import com.alratec.inc.canto.de.canario.timbrado.Playlist.PlaylistSource;
import com.alratec.inc.canto.de.canario.timbrado.Playlist.RepeatMode;
import com.alratec.inc.canto.de.canario.timbrado.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio192085 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuBuilder {

    private static boolean enabledByDefault = true;


    /**
     * Obtained once in onCreate. All three receivers are registered through this instance in
     * onStart and unregistered through it in onStop, so the broadcasts handled here stay inside
     * the process.
     */
    private LocalBroadcastManager localBroadcastManager;


    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" key; the answer decides
        // whether the parent screen can be navigated to.
        return activityHelper.isReachable(this, "material");
    }


    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio192085_activity_title);
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


	/**
	 * A value of -1 means the app name resource has not been looked up yet. onCreate fills it once
	 * through AppNameHelper, and both share paths use it to build the fallback text when no track
	 * text is available.
	 */
	int appNameId = -1;


	/**
	 * Static, so every instance of this activity shares one helper.
	 */
	private static ActivityHelper activityHelper = new ActivityHelper();


    /**
     * CacheSyncTask allows us to synchronize the AudioCacheService data on a background thread.
     */
    private CacheSyncTask cacheSyncTask;


    /**
     * Runs off the main thread and walks every playlist item. It clears or sets cache flags so
     * they match the files that exist on disk, and it aligns each item's cache state with what the
     * player is doing right now. A new task is created on every cache-service connection, and
     * onStop cancels it. The activity field must be assigned before execute, because
     * doInBackground reads the playlist and both services through it.
     */
    final class CacheSyncTask extends AsyncTask {


	    /**
	     * Assigned by cacheConnection just before execute. The background thread reads the
	     * activity's playlist and service fields through this reference without any locking.
	     */
	    Audio192085 activity;


	    @Override
	    protected final Object doInBackground(Object[] params) {

	        // Both the playlist and the cache service must be present. Otherwise nothing is
	        // touched and the result is false, so onPostExecute does not redraw.
	        if (activity.playlist != null && activity.audioCacheService != null) {

	            // Makes sure the flags for all tracks in the playlist are accurate, based on the
	            // current state of cache files on disk.
	            boolean changed = false;
	            // When caching is switched off, keepDownloaded is false, so every cached flag
	            // below gets cleared even if the file is still on disk.
	            boolean keepDownloaded = CacheSettings.isCachingEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
	            if (activity.audioService != null) {
	                // The service's current item only means something for this list when the
	                // service holds the same playlist. Otherwise an empty item is used, so no row
	                // can match as current.
	                boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
	                AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
	                int count = activity.playlist.size();
	                // isCancelled is checked on every pass, so the cancel(true) in onStop ends the
	                // walk early, leaving the remaining items untouched.
	                for (int k = 0; k < count && !isCancelled(); ++k) {
	                    AudioItem item = activity.playlist.getItem(k);
	                    if (item != null) {
	                        String theUri = item.uri;
	                        boolean isCurrentItem = item.isSameTrack(currentItem);
							if (activity.audioCacheService.hasCacheItem(theUri)) {
	                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(theUri);
	                            // A cached item stays cached only if caching is on and its file
	                            // still exists. Example: cached is true and keepDownloaded is
	                            // false, so setCached(uri, false) runs and changed becomes true.
	                            if (cacheItem.cached) {
	                                boolean shouldBeCached = keepDownloaded && activity.isCached(cacheItem.fileName);
	                                if (!shouldBeCached) {
	                                    activity.audioCacheService.setCached(theUri, false);
	                                    changed = true;
	                                }
	                            } else if (cacheItem.state == CacheItemState.DOWNLOADED) {
	                                boolean shouldBeCached = keepDownloaded && activity.isCached(cacheItem.fileName);
	                                if (shouldBeCached) {
	                                    activity.audioCacheService.setCached(theUri, true);
	                                } else {
	                                    activity.audioCacheService.setState(theUri, CacheItemState.NONE);
	                                }
	                                changed = true;
	                            }
                                CacheItemState state = cacheItem.state;
								// Queued downloads are restarted only when auto download is on, and
								// never for streams or for items that cannot be downloaded. This
								// step does not set changed.
								if (autoDownloadEnabled && state == CacheItemState.QUEUED) {
                                    if (item.isAudioTrack() && !item.type.isStream()) {
	                                    activity.audioCacheService.download(item.uri);
									}
                                } else if (state == CacheItemState.PLAYING || state == CacheItemState.STREAMING) {
	                                if (!samePlaylist || !isCurrentItem) {
	                                    activity.audioCacheService.setState(theUri, CacheItemState.STOPPED);
	                                    changed = true;
	                                }
	                            }
	                        }
	                        // The current row takes its state from the live service: STREAMING or
	                        // PLAYING while playing, and PAUSED while paused. When the player is
	                        // stopped the row's state is left as it was.
	                        if (samePlaylist && isCurrentItem) {
	                            if (activity.audioService.isPlaying()) {
	                                if (activity.audioService.isStreaming()) {
	                                    activity.audioCacheService.setState(theUri, CacheItemState.STREAMING);
	                                } else {
	                                    activity.audioCacheService.setState(theUri, CacheItemState.PLAYING);
	                                }
	                                changed = true;
	                            } else if (activity.audioService.isPaused()) {
	                                activity.audioCacheService.setState(theUri, CacheItemState.PAUSED);
	                                changed = true;
	                            }
	                        }
	                    }
	                }
	            } else {
	                // Without a player connection only the disk reconciliation runs. Playback
	                // states and queued downloads are left alone, because there is no current item
	                // to compare against.
	                int count = activity.playlist.size();
	                for (int k = 0; k < count && !isCancelled(); ++k) {
	                    AudioItem item = activity.playlist.getItem(k);
	                    if (item != null) {
	                        String theUri = item.uri;
							if (activity.audioCacheService.hasCacheItem(theUri)) {
	                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(theUri);
	                            if (cacheItem.cached) {
	                                boolean shouldBeCached = keepDownloaded && activity.isCached(cacheItem.fileName);
	                                if (!shouldBeCached) {
	                                    activity.audioCacheService.setCached(theUri, false);
	                                    changed = true;
	                                }
	                            } else if (cacheItem.state == CacheItemState.DOWNLOADED) {
	                                boolean shouldBeCached = keepDownloaded && activity.isCached(cacheItem.fileName);
	                                if (shouldBeCached) {
	                                    activity.audioCacheService.setCached(theUri, true);
	                                } else {
	                                    activity.audioCacheService.setState(theUri, CacheItemState.NONE);
	                                }
	                                changed = true;
	                            }
	                        }
	                    }
	                }
	            }
	            // Boxed because the raw AsyncTask passes results as Object; onPostExecute unboxes
	            // it again.
	            return new Boolean(changed);
	        }
	        return new Boolean(false);
	    }


	    @Override
	    protected final void onPostExecute(Object result) {
		    // doInBackground always returns a non-null Boolean, so the unboxing cannot meet null.
		    boolean changed = (Boolean) result;
		    // The list is redrawn only when at least one flag or state was written, so an
		    // unchanged sync costs no redraw.
		    if (!isCancelled() && changed) {


				if (null != activity.recyclerView) {
                    // Every row is rebound, because the loop may have changed any number of items.
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
		    }
	    }


	    /**
	     * Nothing needs undoing on cancel, because each flag was written straight to the cache
	     * service as the loop went.
	     */
	    @Override
	    protected final void onCancelled() {
	    }
    }




    // ======================================================================================


    private static final int CONTEXT_MENU_TYPE_RINGTONE = 1;

    /**
     * The ringtone, notification and alarm group ids double as runtime-permission request codes in
     * setItemAsSoundWithPermission and are matched again in onRequestPermissionsResult, so these
     * three values must stay distinct from each other.
     */
    private static final int CONTEXT_MENU_TYPE_NOTIFICATION_SOUND = 2;

    private static final int CONTEXT_MENU_TYPE_ALARM_SOUND = 3;

    private static final int CONTEXT_MENU_TYPE_SHARE = 4;

    /**
     * Each CONTEXT_MENU_TYPE value is used as the menu group id. onContextItemSelected switches on
     * the group id, while the item id carries the playlist position.
     */
    private static final int CONTEXT_MENU_TYPE_TRACK_INFO = 6;

    private static final int CONTEXT_MENU_TYPE_DOWNLOAD_QUEUE = 11;

    private static final int CONTEXT_MENU_TYPE_BACKGROUND_DOWNLOAD = 12;

    private static final int CONTEXT_MENU_TYPE_DOWNLOAD_CANCEL = 13;

    /**
     * INTERNAL_PLAY and EXTERNAL_PLAY both end in playTrack. The menu builder picks EXTERNAL_PLAY
     * for stream items and INTERNAL_PLAY for everything else.
     */
    private static final int CONTEXT_MENU_TYPE_INTERNAL_PLAY = 14;

    private static final int CONTEXT_MENU_TYPE_EXTERNAL_PLAY = 15;

    private static final int CONTEXT_MENU_TYPE_PAUSE = 16;

    private static final int CONTEXT_MENU_TYPE_STOP = 17;

    private static final int CONTEXT_MENU_TYPE_RESET = 18;

    private static final int CONTEXT_MENU_TYPE_DELETE_CACHE = 19;

    /**
     * The two dialog ids go through showDialog and onCreateDialog. They live in a different
     * namespace from the context menu groups, so sharing the numbers 2 and 3 does not clash.
     */
    static final int DIALOG_TRACK_INFORMATION = 2;

    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The request code for the system write-settings screen; onActivityResult recognises the
     * return by this value.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /** Set to true to enable the share context menu item. */
    private boolean shareEnabled = true;

    /** Set to true to enable the share icon in the toolbar. */
    private boolean shareIconEnabled = true;

    /** Set to true to enable the set ringtone menu item. */
    private boolean ringtoneEnabled = true;

    /** Set to true to enable the set notification sound menu item. */
    private boolean notificationSoundEnabled = true;

    /** Set to true to enable the set alarm sound menu item. */
    private boolean alarmSoundEnabled = true;

	/**
	 * getEventName lowercases this to build "audio_event".
	 */
	private static final String CLASS_NAME = "Audio";

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioService audioService;
    /**
     * serviceBound is set in onServiceConnected. serviceBindRequested covers the gap between
     * bindService and that callback, so onStart does not bind twice. onStop unbinds when either
     * flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private PlaylistLoader playlistLoader;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType preferredPlayerType = PlayerType.STREAM;
    /**
     * Mirrors the text last given to setTrackTitle. Several paths overwrite the title only while
     * this is null or equal to the no_track placeholder, which protects error messages. It is
     * saved and restored across recreation.
     */
    private String statusText;
    /**
     * Asks for track 0 to start once the player connects. onCreate resets it to false, and each
     * consumer clears it after one use.
     */
    private boolean playFirstOnConnect;
    /**
     * Set true when a configuration-change instance is retained, and reset in onPause.
     */
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Shared with the player. When the player already holds an equal playlist, this field is
     * swapped for the player's own instance so that both sides move one index and state.
     */
    private Playlist playlist;
    private View trackInfoView;
    private int toolbarSwatchColor;
    /**
     * True when the playlist is produced by the playlist manager (load or expand) rather than
     * built in place. It controls the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Records a refresh animation that was requested before the menu item existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean refreshPending;
    private MenuItem refreshMenuItem;
    private TextView trackTitleView;
    /**
     * Keeps the refresh item in the options menu. It is set whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * The seek bar and the title view are looked up lazily and cleared in onStop, so they are
     * found again after the activity is shown again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;


    /**
     * Handles the player binding. On connect it adopts or supplies the playlist, starts any
     * pending auto-play, and refreshes controls and mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference to the service, and get() on it can yield null. Every
            // use below checks audioService again for that reason.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist handover, so the controls reflect the player's state as it
            // was at connect time.
            refreshPlayerControls();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
                startTitleBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // The service already has tracks. If they form the same playlist, the activity
                // adopts the service's instance and hands it to the adapter, so the rows show the
                // live index and state.
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumeRequested(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it receives this activity's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeRequested(false);
                }
                // An explicit track from the launching intent wins over playFirstOnConnect. Both
                // are cleared so the auto-play happens at most once per connection.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
            // Recomputed on each connect, because getShuffleMode and getRepeatMode may fall back
            // to the service's values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };


    /**
     * Handles the cache binding. It points the service at the shared cache file, merges this
     * activity's cache file into it, and then starts a fresh CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // selectCache runs before mergeCache, and both run before the sync task, which reads
            // the cache items they set up.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio192085_cache.dat");
            // A new task on each connection, because an AsyncTask instance can execute only once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio192085.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The loader belongs to the lost connection and is dropped along with it.
            playlistLoader = null;
        }
    };


    /**
     * Builds the transport area from the player. When the player is on this playlist it enables
     * seeking, sets the max from the duration, sets position, time labels and play/pause, and
     * starts progress polling while playing. Otherwise it resets everything to an idle no_track
     * state and redraws the list.
     */
    private void refreshPlayerControls() {
        // Looked up again on each call, because onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    // The seek bar's max and progress use the same units as getDuration and
                    // getCurrentPosition, so progress can go straight to seekTo.
                    seekBar.setMax(duration);
                    // The title is replaced only when no title is shown yet or the placeholder is
                    // showing. An error message already in statusText stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
	                    setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    // -1 means the position is not known yet, so the bar and label show zero.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the one-second poll. progressUpdater reposts itself only while
                        // the player keeps playing.
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek the player, and only when the player is on this playlist.
                // The time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar view, int progress, boolean fromUser) {
                       if (fromUser && audioService != null) {
	                       if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    public void onStartTrackingTouch(SeekBar view) {
                    }
                    public void onStopTrackingTouch(SeekBar view) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle state: the player is not bound or is on another playlist. The rows are
                // redrawn so that none of them shows as active.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
	            setTrackTitle(getString(R.string.no_track));
                stopTitleBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Returns the current playlist RepeatMode, with priority given to RepeatMode saved in
     * preferences (if available), then to the current playlist, then to the current AudioService
     * playlist, and finally to a standard default value.
     *
     * @return A RepeatMode to use.
     */
    private RepeatMode getRepeatMode() {

        // SharedPreferences from getSharedPreferences is not null, so the saved value always
        // decides. The later fallbacks matter only if prefs were missing.
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            // With nothing saved, the default name "OFF" gives RepeatMode.OFF. A saved string must
            // be an exact constant name, or valueOf throws IllegalArgumentException.
            String modeAsString = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(modeAsString);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

	/**
	 * Returns the current playlist ShuffleMode, with priority given to ShuffleMode saved in
	 * preferences (if available), then to the current playlist, then to the current AudioService
	 * playlist, and finally to a standard default value.
	 *
	 * @return A ShuffleMode to use.
	 */
    private ShuffleMode getShuffleMode() {
        // Mirrors getRepeatMode, with the shuffle mode stored under "PLAYLIST_MODE".
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            // With nothing saved, "SEQUENTIAL" gives ShuffleMode.SEQUENTIAL. A saved string must
            // be an exact constant name, or valueOf throws.
            String modeAsString = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
	        shuffleMode = ShuffleMode.valueOf(modeAsString);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }


    /**
     * Gets the SharedPreferences object used by this activity.
     *
     * @return The SharedPreferences object.
     */
    private SharedPreferences getAudioPrefs() {
        // One fixed preferences file holds the repeat and shuffle choices, so they persist across
        // launches and across every instance of this activity.
        return getSharedPreferences("com.alratec.inc.canto.de.canario.timbrado.AudioActivity", MODE_PRIVATE);
    }


    /**
     * SHUFFLE tints the icon with primaryColor and keeps whatever drawable is showing. The other
     * modes restore the shuffle drawable and tint it with secondaryColor.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {

        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
	            default:
		            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
		            indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		            break;
            }
        }
    }


    private void updateRepeatIndicator(RepeatMode repeatMode) {

        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                // Active modes use primaryColor and OFF uses secondaryColor. ONE_TRACK swaps in
                // the repeat-one drawable, so the ALL_TRACKS and OFF branches must set the plain
                // repeat drawable back.
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
	            default:
		            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		            indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		            break;
            }
        }
    }


    /**
     * True only when both the player and the playlist exist and the player holds the same
     * playlist. Much of the UI code uses this to decide whether player state applies to what is on
     * screen.
     */
    private boolean isPlayingCurrentPlaylist() {

        boolean playingCurrent = false;
        if (audioService != null && playlist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(svcPlaylist)) {
                playingCurrent = true;
            }
        }

        return playingCurrent;
    }


    /**
     * Carries the service's current track position and playback state over to the given
     * playlist, then hands the playlist to the service.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {

        // Only the player's position and state are carried over. The list contents come from
        // newPlaylist, which always ends up in the service unless the service is on an unrelated
        // list.
        if (audioService != null && newPlaylist != null) {
            Playlist playlistFromService = audioService.getPlaylist();
            if (playlistFromService != null) {
                // Called before any comparison between playlists.
                Playlist.ensureInitialized();
                // If the service holds exactly the activity's current playlist, no index mapping
                // is needed. If it holds a different list that is not the same playlist as
                // newPlaylist, the method returns and leaves the service alone.
                if (!playlistFromService.isIdenticalTo(playlist)) {
                    if (!playlistFromService.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Figure out where the player was in relation to the playlist.
                    int currentPlaylistIndex = playlistFromService.getCurrentIndex();
                    // The service playlist's index is trusted only when the item at that index is
                    // the track the player is on. Otherwise the track is searched for in
                    // newPlaylist, first by item and then by URI. Example: the service's index 3
                    // holds another track, and the playing track is found at index 5 of
                    // newPlaylist, so newPlaylist moves to 5.
                    if (currentPlaylistIndex == -1 || !AudioItem.areSameTrack(playlistFromService.getItem(currentPlaylistIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentPlaylistIndex = newPlaylist.indexOf(currentItem);
                            if (currentPlaylistIndex == -1) {
                                currentPlaylistIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentPlaylistIndex = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentPlaylistIndex)) {
                        newPlaylist.setCurrentIndex(currentPlaylistIndex);
                    }
                }
                // Copied so the list rows show the player's real state for the current track.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }


    /**
     * Receives results from the playlist manager service. A loaded or expanded playlist replaces
     * the current one, takes the saved modes, is synced with the player and redrawn. A missing
     * saved playlist triggers an expand, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {


        /**
         * Receives notifications from the playlist manager.
         * @param context
         * @param intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.alratec.inc.canto.de.canario.timbrado.Audio192085.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist field is replaced. It compares the service's list
                // with the old playlist, and a service with no playlist also counts.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
	            // Read before the swap, so the saved preferences override whatever modes the
	            // loaded file carried.
	            RepeatMode repeatMode = getRepeatMode();
	            ShuffleMode shuffleMode = getShuffleMode();

	            // The manager passes the playlist through a static holder, not through the intent.
	            Playlist loadedPlaylist = Audio192085_PlaylistManager.getCurrentPlaylist();
	            if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the playlist back through the manager after the modes are applied.
                    savePlaylist();

                    // Hands the list to the player again even when syncPlaylistWithService
                    // returned early, as long as the player had no list or the same one.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerControls();
                    // A player paused on this playlist gets the blinking time display again,
                    // because the refresh above does not start it.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
                        startTitleBlinking();
                    }
                }
            } else if ("com.alratec.inc.canto.de.canario.timbrado.Audio192085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.alratec.inc.canto.de.canario.timbrado.Audio192085.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
	            RepeatMode repeatMode = getRepeatMode();
	            ShuffleMode shuffleMode = getShuffleMode();

	            Playlist loadedPlaylist = Audio192085_PlaylistManager.getCurrentPlaylist();
	            if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

	                if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

	            // Stops the animation even when the manager had no playlist, so the spinner never
	            // stays on after an expand reply.
	            stopRefreshAnimation();

            } else if ("com.alratec.inc.canto.de.canario.timbrado.Audio192085.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.alratec.inc.canto.de.canario.timbrado.Audio192085.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.STATUS");
                if (status != null) {
	                // The status extra must be a PlaylistStatus constant name, or valueOf throws.
	                switch(PlaylistStatus.valueOf(status)) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // The expander failed, so stop the refresh animation.
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
	                    default: break;
                    }
                }
            }
        }
    }


    /**
	 * AudioServiceReceiver hooks into the AudioService broadcasts to update the UI when the
	 * state of the player changes.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

	        String action = intent.getAction();

			// Every player broadcast is ignored while the player is unbound or on another
			// playlist, so other screens' playback never touches these controls.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

            if ("com.alratec.inc.canto.de.canario.timbrado.broadcast.STATE_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.alratec.inc.canto.de.canario.timbrado.extra.STATE");
                int playerType = intent.getIntExtra("com.alratec.inc.canto.de.canario.timbrado.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; valueOf throws on any other
                // string, including null.
                PlaybackState state = PlaybackState.valueOf(status);
				switch(state) {
                	case Stopped:
						// The seek bar may have been cleared by onStop, so it is looked up again
						// before it is reset.
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
		                stopTitleBlinking();
						// The title is left alone while the placeholder shows. Otherwise it is
						// blanked.
						if (statusText == null || statusText.equals(getString(R.string.no_track))) {
						}
						else {
							setTrackTitle("");
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						// The pause button already shows during Preparing, so the user can pause
						// while the track buffers.
						updatePlayPauseButtons(true);
		                stopTitleBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						// A full refresh sets the duration and restarts the one-second progress
						// poll.
						refreshPlayerControls();
						updatePlayPauseButtons(true);
		                stopTitleBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// A paused player makes the current-time label blink.
						startTitleBlinking();
						break;
					default:
						break;
                }

                // Every state change redraws the rows so that their play indicators follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.alratec.inc.canto.de.canario.timbrado.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Moves the bar and label to the position the service reports, between the
                    // one-second polls.
                    int progress = intent.getIntExtra("com.alratec.inc.canto.de.canario.timbrado.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.alratec.inc.canto.de.canario.timbrado.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.alratec.inc.canto.de.canario.timbrado.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. While the player is stopped, a real title is
                // blanked unless the placeholder is already showing.
                if (text == null || text.length() == 0) {
	                text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped) {
                    if (statusText == null || statusText.equals(getString(R.string.no_track))) {
	                } else {
		                text = "";
	                }
                }
	            setTrackTitle(text);
            } else if ("com.alratec.inc.canto.de.canario.timbrado.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.alratec.inc.canto.de.canario.timbrado.broadcast.ERROR".equals(action)) {
                // An error message becomes the title. Because statusText then no longer equals the
                // placeholder, refreshPlayerControls keeps it on screen.
                String message = intent.getStringExtra("com.alratec.inc.canto.de.canario.timbrado.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }


    /**
     * Receives SetRingtoneService results; no action is taken on them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

	        String action = intent.getAction();

            // Both actions are matched, but neither branch acts on the result.
            if ("com.alratec.inc.canto.de.canario.timbrado.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.alratec.inc.canto.de.canario.timbrado.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    /**
     * Hooks intent broadcasts from AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Receives cache-service broadcasts but does nothing with them.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Sets up views and click listeners, restores saved state, and decides how the playlist is
     * obtained: wait for a running manager job, load the saved file, or build it directly from
     * resources. Service binding and receiver registration are left to onStart.
     */
    @Override
    public void onCreate(final Bundle state) {

        super.onCreate(state);

	    localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio192085_activity_title);

        boolean trackInfoShown = false;

	    // The control buttons below exist only after this inflate. With View.NO_ID the inflated
	    // root keeps the id given in the music_controls layout.
	    ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
	        controlsStub.setLayoutResource(R.layout.music_controls);
	        controlsStub.setInflatedId(View.NO_ID);
	        View controls = controlsStub.inflate();
            if (controls == null) {
	            controlsStub.setVisibility(View.GONE);
            }
        }

	    // The play and pause fields may already have been set by an earlier lookup, so they are
	    // looked up only when still null.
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

        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

	    ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

	    ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

	    ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

	    // Required view: the lines below call it without a null check.
	    recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

	    if (appNameId == -1) {
		    appNameId = AppNameHelper.getAppNameId(this);
	    }

	    boolean stateHasTrackInfo = false;
	    // The key names must match onSaveInstanceState exactly, including "LastBad7Html" for
	    // lastBadUrl.
	    if (state != null) {
		    showingTrackInfo = state.getBoolean("ShowingTrackInfo");
			lastBadUrl = state.getString("LastBad7Html");
            // A saved pending item means a track-info fetch was under way. It later makes the
            // saved playlist acceptable at any age.
            pendingItem = state.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                stateHasTrackInfo = true;
            }

	        trackInfoTitle = state.getString("TrackInfoTitle");
	        trackInfoAlbum = state.getString("TrackInfoAlbum");
	        trackInfoArtist = state.getString("TrackInfoArtist");
	        trackInfoYear = state.getString("TrackInfoYear");
	        trackInfoShoutcast = state.getString("TrackInfoShoutcast");
	        trackInfoDescription = state.getString("TrackInfoDescription");
	        trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

			refreshPending = state.getBoolean("StartProgressWhenActionReady");
	        needRefreshAction = state.getBoolean("NeedRefreshAction");
	        playlistExpandable = state.getBoolean("PlaylistIsExpandable");

	        statusText = state.getString("StatusText");
	        if (statusText != null) {
		        // Puts back the title that was showing, such as an error message, before the
		        // player reconnects.
		        setTrackTitle(statusText);
	        }
	    }

	    Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play. A track index given here is started by onServiceConnected or
            // refreshPlaylistView, whichever runs first with a player available.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

	    playFirstOnConnect = false;

	    // While the manager is already loading or expanding, no second request is sent, and the
	    // result arrives through the receiver registered in onStart. Only a first creation
	    // computes the expandable flags, since a recreated activity restored them from its bundle.
	    if (Audio192085_PlaylistManager.isLoadingOrExpanding(this)) {
		    if (state == null) {
			    // The chained assignment sets both flags to the same answer.
			    playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio192085_track_types, R.array.Audio192085_track_files);
		    }
		    if (Audio192085_PlaylistManager.isExpanding(this)) {
			    startRefreshAnimation();
		    }
	    }
        else
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio192085_track_types, R.array.Audio192085_track_files);
            if (playlistExpandable) {
	            // Show that we are loading.
                needRefreshAction = true;
				// Load the saved playlist; while track info is shown, accept any age.
                trackInfoShown = showingTrackInfo || stateHasTrackInfo;
                // Example: with no track info showing, maxAge is DateUtils.DAY_IN_MILLIS, which is
                // 86,400,000 ms.
                long maxAge = trackInfoShown ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            } else {
	            // A non-expandable playlist is built here synchronously from the four resource
	            // arrays and shown at once. It uses the same id string as expandPlaylist.
	            PlaylistBuilder builder = new PlaylistBuilder(this);
	            builder.id = "Audio192085/playlist_665582_633959_192085";
	            PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio192085_track_files, R.array.Audio192085_track_titles, R.array.Audio192085_track_descriptions, R.array.Audio192085_track_types);
	            resourceBuilder.source = PlaylistSource.AUTOMATIC;
	            resourceBuilder.shuffleMode = getShuffleMode();
	            resourceBuilder.repeatMode = getRepeatMode();
	            resourceBuilder.ownerClassName = getClass().getName();
	            playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }

	    // Hardware volume keys adjust the music stream while this screen is in front.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);

	    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastDisplayRotation = display.getRotation();
		}

        // -1 asks for colours taken from the toolbar theme, because no swatch has arrived yet.
        applyThemeColors(-1);
    }


    /**
     * Binds both services and registers the three local receivers. Each step is undone in onStop.
     */
    @Override
    protected void onStart() {

        super.onStart();

        preferredPlayerType = PodcastPreferences.getPlayerType(this);

        // The player bind is guarded against a second request. The cache service is bound on every
        // start, which pairs with the unconditional unbind in onStop.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.alratec.inc.canto.de.canario.timbrado.audio.action.START", null, this, AudioService.class);
            // The bind intent carries the START action and player type 0.
            intent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null. onStop nulls them, so every
        // start registers a fresh set.
        if (audioServiceReceiver == null) {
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
            IntentFilter filter = new IntentFilter("com.alratec.inc.canto.de.canario.timbrado.Audio192085.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.alratec.inc.canto.de.canario.timbrado.Audio192085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.alratec.inc.canto.de.canario.timbrado.Audio192085.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.alratec.inc.canto.de.canario.timbrado.Audio192085.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.alratec.inc.canto.de.canario.timbrado.Audio192085.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Shows the idle state until the player connects and refreshes again.
        refreshPlayerControls();
    }


    // Colors for toolbar swatch ...
    private int primaryColor = -536870913;
    /**
     * Placeholder tints used until applyThemeColors replaces them.
     */
    private int secondaryColor = -536870913;


    /**
     * Chooses primaryColor from the given swatch colour, or from the toolbar theme's foreground
     * when the argument is -1. It derives secondaryColor as a contrast against the theme's primary
     * colour, then tints the controls: shuffle and repeat use the secondary colour and everything
     * else the primary.
     */
    private void applyThemeColors(int swatchColor) {

        int themeAttr;

        if (swatchColor == -1) {
            themeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemePrimaryColor(this, themeAttr));
            }
        } else {
            primaryColor = swatchColor;
        }

	    // Secondary starts equal to primary and stays that way when the theme attribute is
	    // missing.
	    secondaryColor = primaryColor;



	    themeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
	    if (themeAttr != 0) {
		    int baseColor = ThemeUtils.getThemePrimaryColor(this, themeAttr);
		    secondaryColor = ThemeUtils.getContrastColor(baseColor, primaryColor);
	    }

        ImageView button;
        button = findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text;
        text = findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        text = findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        button = findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        text = findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
	}


    /**
     * Notification that a new toolbar color swatch is ready.
     *
     * @param swatchColor
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int score) {

        // A swatch colour of -1 leaves the controls background unchanged.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }

        // The score, not the swatch colour, is passed on; a score of -1 makes applyThemeColors
        // fall back to the theme colours.
        applyThemeColors(score);
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Polls the player once a second for the position and reschedules itself only while the player
     * is playing. After a pause or stop it stops, until refreshPlayerControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };


	/**
	 * The track-info fields are filled by loadTrackInfo, shown by onPrepareDialog, and saved and
	 * restored across recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose metadata is being fetched. It is set before the wait dialog opens, and it is
	 * cleared when the fetch finishes or is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task. It is cancelled by onDestroy and by cancelling the wait dialog.
	 */
	MetadataTask pendingTask;
	/**
	 * Volatile so a value written on one thread is seen by readers on another. hasNewTrackInfo
	 * compares a URI against it.
	 */
	volatile String lastBadUrl;

	private boolean titleBlinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so posted runnables run on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    private int lastDisplayRotation = -1;


	/**
	 * Each tick toggles the current-time label between visible and invisible. It does nothing
	 * until that label has been looked up.
	 */
	private BlinkHelper blinkTimer = new BlinkHelper(new Runnable(){

		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (titleBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});


	/**
	 * Request type waiting for a permission result.
	 */
    private int pendingRequestType = -1;


    /**
     * Playlist index of the item waiting for a permission result.
     */
    private int pendingItemIndex = -1;


	/**
	 * Starts pulsing the refresh menu item.
	 */
	private void startRefreshAnimation() {

		// The refresh item exists only after onCreateOptionsMenu. Before that the request is
		// remembered in refreshPending and replayed there.
		if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}


	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshPending = false;
	}


    /**
     * Called when the activity is about to start interacting with the user.
     */
    @Override
    protected void onResume() {

        super.onResume();
    }


    /**
     * Called when the activity is leaving the foreground.
     */
    @Override
    protected void onPause() {

        super.onPause();

	    // Saves on every pause, so the scroll position survives any way the activity is left.
	    savePlaybackPosition();

	    // onRetainCustomNonConfigurationInstance sets this again only when a configuration change
	    // follows.
	    configRetained = false;
    }


	/**
	 * Saves playlist scroll position and player state.
	 */
	private void savePlaybackPosition() {

		if (layoutManager != null) {
			// -1 means no row is fully visible, so the list is saved at the top.
			int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItemIndex == -1) {
				firstVisibleItemIndex = 0;
			}
			// The activity's own preferences file; refreshPlaylistView reads "listIndex" back from
			// it.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItemIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the activity
					// goes on.
					editor.commit();
				}
			}
		}
	}


	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Records that a configuration change is retaining state, so the next onPause can tell.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


    /**
     * Called when you are no longer visible to the user. You will next receive either onRestart(),
     * onDestroy(), or nothing, depending on later user activity.
     */
    @Override
    protected void onStop() {

        super.onStop();

		// Saves the playlist only if it is manager-backed and the manager is not already saving or
		// expanding.
		if (playlistExpandable && !Audio192085_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancelled before unbinding, so the background loop stops reading the services.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		// Unconditional, pairing with the bindService that onStart makes every time.
		unbindService(cacheConnection);
		cacheServiceBound = false;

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

	    // Cleared so the next refresh finds the views again rather than using stale ones.
	    trackTitleView = null;
	    seekBar = null;

	    stopRefreshAnimation();
	}


	@Override
    protected void onDestroy() {

        // Cancels any running metadata fetch, because its listener would otherwise report to a
        // destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
		super.onDestroy();
	}


	@Override
	public void onSaveInstanceState(Bundle state) {

		super.onSaveInstanceState(state);

        // Only a running fetch saves the pending item. onCreate treats its presence as proof that
        // track info was being requested.
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
		state.putString("LastBad7Html", lastBadUrl);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog shows. Otherwise the key is absent
        // and onCreate defaults it to 0.
        if (showingTrackInfo && trackInfoView != null) {
	        View scrollView = trackInfoView.findViewById(R.id.scrollview);
	        if (scrollView != null) {
		        trackInfoScrollY = scrollView.getScrollY();
		        state.putInt("TrackInfoScrollY", trackInfoScrollY);
	        }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", refreshPending);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}


	@Override
	protected void onRestoreInstanceState(Bundle state) {

		super.onRestoreInstanceState(state);
	}


    @Override
    public void onBackPressed() {
		super.onBackPressed();
    }


	@Override
	protected void onRestart() {

		super.onRestart();

		// Only a manager-backed playlist reloads. EXPANDED re-runs the expansion, SAVED reloads
		// the file with a one-day limit, and any other status does nothing.
		if (playlistExpandable) {

			AdManager.resumeAds();

			PlaylistStatus playlistStatus = Audio192085_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}


	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
			AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}


	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist. It then
	 * restores the saved scroll row and, with a player bound, tries one pending auto-play.
	 */
	private void refreshPlaylistView() {

		if (recyclerView == null) {
			return;
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter == null) {


			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio192085);

			recyclerView.setAdapter(adapter);
		}
        else
        {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to row 0 when nothing was saved.
			int firstVisibleItemIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisibleItemIndex);
			}
		}
		// Without a player, the pending request stays for onServiceConnected to handle.
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean sameList = false;
				Playlist svcPlaylist = audioService.getPlaylist();
				if (playlist.isSamePlaylist(svcPlaylist)) {
					sameList = true;
				}
				// A pending track is started only while the service is stopped or is paused on a
				// different playlist. The request is dropped either way, so it is tried at most
				// once here.
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else if (playFirstOnConnect) {
				boolean sameList = false;
				Playlist svcPlaylist = audioService.getPlaylist();
				if (playlist.isSamePlaylist(svcPlaylist)) {
					sameList = true;
				}
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
			} else {
				return;
			}
			// Cleared whether or not the track started, so a busy player does not cause a late
			// start.
			playFirstOnConnect = false;
		}
	}


	/**
	 * Asks the playlist manager service to fill an empty playlist from the resource arrays; the
	 * playlist is passed in through setCurrentPlaylist, which must happen before startService.
	 * SAVE_AFTER_EXPANDING writes the result to the same JSON file that loadPlaylist reads. The
	 * result comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist() {

		Intent expanderIntent = new Intent("com.alratec.inc.canto.de.canario.timbrado.Audio192085.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio192085_PlaylistManager.class);

		// An empty playlist with the same id as the resource-built one. The manager fills it from
		// the resource ids in the extras.
		PlaylistBuilder builder = new PlaylistBuilder(this);
		builder.id = "Audio192085/playlist_665582_633959_192085";
		builder.source = PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist newPlaylist = builder.build();

		Audio192085_PlaylistManager.setCurrentPlaylist(newPlaylist);

		expanderIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.FILES_RES_ID", R.array.Audio192085_track_files);
		expanderIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio192085_track_titles);
		expanderIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio192085_track_descriptions);
		expanderIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio192085_track_types);
		expanderIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.FILENAME", "Audio192085_playlist.json");
		expanderIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expanderIntent);

		startRefreshAnimation();
	}


	/**
	 * Asks the playlist manager to load the saved playlist if it is not older than maxAge.
	 */
	private void loadPlaylist(long maxAge) {

		// The file name is the one expandPlaylist and savePlaylist write.
		Intent intent = new Intent("com.alratec.inc.canto.de.canario.timbrado.Audio192085.PlaylistManager.action.LOAD", null, this, Audio192085_PlaylistManager.class);
		intent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.FILENAME", "Audio192085_playlist.json");
		intent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}


	private void savePlaylist() {

		Intent intent = new Intent("com.alratec.inc.canto.de.canario.timbrado.Audio192085.PlaylistManager.action.SAVE", null, this, Audio192085_PlaylistManager.class);
		intent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.FILENAME", "Audio192085_playlist.json");
		// The manager reads the playlist from its static holder, so this must be set before
		// startService.
		Audio192085_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen. If permission is now granted and a request
        // is pending, it resumes; otherwise the pending request is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingItemIndex != -1) {
                    setItemAsSoundWithPermission(pendingRequestType, pendingItemIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Reports whether this device has Telephony functions for setting ringtones.
     *
     * @return true if this device has a ringtone
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns
        // false.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    private void setItemAsSound(int index, int ringtoneType) {
        // The checks run in order: external storage mounted, playlist present, valid index, not a
        // stream, and telephony for ringtones. Each failure shows its own toast and stops. Only a
        // track that passes all of them goes to SetRingtoneService, together with the playlist
        // folder.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.alratec.inc.canto.de.canario.timbrado.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.alratec.inc.canto.de.canario.timbrado.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.alratec.inc.canto.de.canario.timbrado.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }


    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three RingtoneManager types have names; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }


    /**
     * Builds a "listening to" string with the track name, followed by artist, album, and year in
     * parentheses, and the track URI if it has one.
     *
     * @param item  The item to describe.
     * @return  A string describing the item, suitable for display.
     */
    private String buildShareText(AudioItem item) {

        String msg = "";

        // The title leads. Without a title the URI alone is used, with no details. Example: title
        // T, artist A, year Y and URI U give "T (A, Y) U"; with only a title and URI it is "T U".
        if (item != null) {
            msg = item.title;
            if (msg == null || msg.length() == 0) {
                msg = item.uri;
                if (msg == null || msg.length() == 0) {
                    msg = "";
                } else {
                    msg = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    msg += " (";
                    if (hasArtist) {
                        msg += artist;
                        if (hasAlbum) {
                            msg += ", " + album;
                        }
                        if (hasYear) {
                            msg += ", " + year;
                        }
                    } else if (hasAlbum) {
                        msg += album;
                        if (hasYear) {
                            msg += ", " + year;
                        }
                    } else if (hasYear) {
                        msg += year;
                    }
                    msg += ")";
                }
                if (item.hasUri()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += item.uri;
                }
            }
        }

        // Non-empty text is wrapped in the listening_to string, and empty text stays empty so
        // callers can use their fallback.
        if (msg.length() > 0) {
            msg = getString(R.string.listening_to, msg);
        }

        return msg;
    }

    /**
     * One Toast is reused by showToast, so repeated messages replace its text instead of queuing
     * new toasts.
     */
    private Toast toast = null;


    private String provideShareText() {

        String msg = "";

        // The player's now-playing text is preferred, unless it is empty or the placeholder, and
        // the current track's URI is added. Without a player track, the playlist's current item is
        // described with buildShareText.
        if (audioService != null && audioService.hasTrack()) {
            String labelName = audioService.getNowPlayingText();
            if (labelName == null || labelName.length() <= 0 || labelName.equals(getString(R.string.no_track))) {
            } else {
                msg = getString(R.string.listening_to, labelName);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.hasUri()) {
                if (msg.length() > 0) {
                    msg += " ";
                }
                msg += item.uri;
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
	        msg = buildShareText(playlist.getCurrentItem());
        }

        return msg;
    }


    /**
     * Read from the launching intent in onCreate. -1 means no track is waiting to auto-play.
     */
    private int autoPlayTrackIndex = -1;

    private static String getEventName() {
        return CLASS_NAME.toLowerCase() + "_event";
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The toolbar share item is always shown as an action with the share icon, or it is
        // removed when disabled.
        if (shareIconEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept and remembered only while a refresh action is needed. A
        // deferred animation request starts now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // The checked entry is recomputed each time the menu opens, so it follows changes
                // made from the indicator buttons.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                // Any repeat mode other than ONE_TRACK and ALL_TRACKS leaves the off entry
                // checked.
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so the reloaded list can be put back at the
                // same row.
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String msg = provideShareText();
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // handled stays false for both shuffle entries, so the selection also reaches
                // super.onOptionsItemSelected.
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Sent as a service command to the player's own class, using its stop action.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }


	/**
	 * Reports whether the given item is being played by the player.
	 */
	//
	// Helpers
	//
    private boolean isCached(String path) {
	    // False without a cache service or with a null or empty path. Otherwise the check is
	    // whether the resolved cache file exists. It runs on the CacheSyncTask thread.
	    return audioCacheService != null && path != null && path.length() > 0
			    && new File(audioCacheService.getCacheFilePath(path)).exists();
    }


	/**
	 * Called when a track is clicked.
	 *
	 * @param position  The zero-based playlist index of the clicked item.
	 */
	@Override
	public final void onItemClick(int position) {

		// A negative position means no row was hit, so nothing plays.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}


	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {

		// The item id of each entry carries the row position, and the group id picks the action.
		// Ringtone entries need telephony, download entries need a non-stream audio track, and
		// cancel needs the cache service.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_TYPE_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(CONTEXT_MENU_TYPE_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(CONTEXT_MENU_TYPE_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(CONTEXT_MENU_TYPE_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CONTEXT_MENU_TYPE_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
			}
			if (item != null && item.isAudioTrack() && !item.type.isStream()) {
				menu.add(CONTEXT_MENU_TYPE_DOWNLOAD_QUEUE, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
				menu.add(CONTEXT_MENU_TYPE_BACKGROUND_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
			}
			if (audioCacheService != null) {
				menu.add(CONTEXT_MENU_TYPE_DOWNLOAD_CANCEL, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
			}
			// Streams get the EXTERNAL_PLAY group and everything else INTERNAL_PLAY; both lead to
			// playTrack.
			menu.add(item != null && item.type.isStream() ? CONTEXT_MENU_TYPE_EXTERNAL_PLAY : CONTEXT_MENU_TYPE_INTERNAL_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
			menu.add(CONTEXT_MENU_TYPE_DELETE_CACHE, position, Menu.NONE, R.string.audio_context_menu_delete_download);
			// Pause, stop and restart appear only for the row the player is on in this playlist.
			// Other rows get restart only when both services are bound.
			if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				menu.add(CONTEXT_MENU_TYPE_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
				menu.add(CONTEXT_MENU_TYPE_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
				menu.add(CONTEXT_MENU_TYPE_RESET, position, Menu.NONE, R.string.audio_context_menu_restart);
			} else if (audioService != null && audioCacheService != null) {
				menu.add(CONTEXT_MENU_TYPE_RESET, position, Menu.NONE, R.string.audio_context_menu_restart);
			}
		}
	}


	private void playTrack(int position) {

		// The playlist index is moved even when the adapter lookup fails below.
		if (playlist != null) {
			playlist.setCurrentIndex(position);

		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter, so the adapter's playlist must match the field for the
		// position to mean the same track.
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null) {
			if (audioService != null) {
	            // The player receives the playlist, and then a PLAY command carrying the track
	            // index.
	            audioService.setPlaylist(playlist);
	            audioService.startPosition = 0;
	            audioService.setResumeRequested(false);
	            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	            playIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.TRACK_INDEX", position);
	            startService(playIntent);
	            // Cleared so the next title update looks the view up again.
	            trackTitleView = null;

	            // If the player is not bound yet, the play intent also binds it, and
	            // onServiceConnected does the refresh.
	            if (!serviceBound) {
		            serviceBindRequested = true;
		            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
	            } else {
		            refreshPlayerControls();
				}
			}
		}
	}


	private void setRepeatMode(RepeatMode mode, String message) {

		// Applied to the player, the playlist, the indicator and the saved preferences, so
		// getRepeatMode returns the new mode everywhere.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

		if (message != null && message.length() > 0) {
	        showToast(message);
		}
    }


	private void setShuffleMode(ShuffleMode mode, String message) {

		// Choosing SHUFFLE reshuffles this activity's playlist each time.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

        Playlist svcPlaylist = null;

		if (audioService != null) {
			svcPlaylist = audioService.getPlaylist();
		}

		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = mode;
            // The player's list is shuffled separately only when it does not already share the
            // shuffle order with this playlist. Example: when both fields point at one adopted
            // instance, the order matches, so it is shuffled only once.
            if (mode == ShuffleMode.SHUFFLE && (playlist != null ? !svcPlaylist.sharesShuffleOrder(playlist) : true)) {
                svcPlaylist.shuffle();
            }
		}

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so a later getShuffleMode reads the new value.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

		if (message != null && message.length() > 0) {
	        showToast(message);
		}
    }


	private void showToast(String message) {

		// Empty messages are ignored, so the mode setters can pass null for a silent change.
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


	private void setTotalTimeText(String text) {

		if (totalTimeView == null) {
	        totalTimeView = findViewById(R.id.time_total);
	    }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }


	private void setCurrentTimeText(String text) {

        if (currentTimeView == null) {
	        currentTimeView = findViewById(R.id.time_current);
	    }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }


	private void setTrackTitle(String text) {

		// statusText is updated even when the view cannot be found, so the saved state still holds
		// the latest title.
		statusText = text;
		if (trackTitleView == null) {
	        trackTitleView = findViewById(R.id.track_title);
	    }
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}


	private void startTitleBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}


	private void stopTitleBlinking() {
	    // Stops only when the time label has been found. It forces the label back to visible, so
	    // the blink never leaves it hidden.
	    if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
	        currentTimeView.setVisibility(View.VISIBLE);
        }
    }


	private void updatePlayPauseButtons(boolean playing) {

		// The pause button shows only when the player is playing this playlist. Example: when
		// playing=true but the player is on another list, play is shown.
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
	        playButton = findViewById(R.id.play);
	    }
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}


	private ImageButton playButton;
	private ImageButton pauseButton;


	@Override
	public void onClick(final View view) {

		if (view != null) {
			int id = view.getId();
			// Play resumes at the playlist's current index, or at 0 when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.PLAYER_TYPE", 0);
					startService(playIntent);
			        getEventName();
			        getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
	            // When the player is on this playlist, it moves the track itself. Otherwise only
	            // the local cursor moves back and the rows are redrawn.
	            if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
	            else if (playlist != null) {
	                playlist.previous();
	                RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                if (adapter != null) {
	                    adapter.notifyDataSetChanged();
	                }
	            }
	            else {
	                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }
	        } else if (id == R.id.next) {
	            // Same split as previous: the player advances itself, or the local playlist
	            // advances as a manual skip.
	            if (isPlayingCurrentPlaylist()) {
		            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
	            }
	            else if (playlist != null) {
	                playlist.advance(AdvanceReason.MANUAL);
	                RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                if (adapter != null) {
	                    adapter.notifyDataSetChanged();
	                }
	            }
	            else {
	                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }
	        } else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE and shows a toast confirming the new
				// mode.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast at
				// each step.
				RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
			            break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
			            break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default: break;
				}
			}
		}
	}


	/**
	 * Handler for context menu clicks.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The item id is the playlist position that the context-menu builder stored.
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				case CONTEXT_MENU_TYPE_TRACK_INFO:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.type.isStream();
							// Set before showDialog, because onPrepareDialog starts the metadata
							// fetch from pendingItem.
							pendingItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
		            break;
				case CONTEXT_MENU_TYPE_RINGTONE: {
					if (ringtoneEnabled) {
						// Ringtone-type entries first need the write-settings permission. Without
						// it, the system screen is offered and the request resumes in
						// onActivityResult.
						if (canWriteSettings()) {
							setItemAsSoundWithPermission(CONTEXT_MENU_TYPE_RINGTONE, position);
						} else {
							requestWriteSettingsPermission(CONTEXT_MENU_TYPE_RINGTONE, position);
						}
					}
		            break;
				}
				case CONTEXT_MENU_TYPE_NOTIFICATION_SOUND: {
					if (notificationSoundEnabled) {
						if (canWriteSettings()) {
							setItemAsSoundWithPermission(CONTEXT_MENU_TYPE_NOTIFICATION_SOUND, position);
						} else {
							requestWriteSettingsPermission(CONTEXT_MENU_TYPE_NOTIFICATION_SOUND, position);
						}
					}
		            break;
				}
				case CONTEXT_MENU_TYPE_ALARM_SOUND: {
					if (alarmSoundEnabled) {
						if (canWriteSettings()) {
							setItemAsSoundWithPermission(CONTEXT_MENU_TYPE_ALARM_SOUND, position);
						} else {
							requestWriteSettingsPermission(CONTEXT_MENU_TYPE_ALARM_SOUND, position);
						}
					}
		            break;
				}
				case CONTEXT_MENU_TYPE_SHARE: {
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							final AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String msg = buildShareText(audioItem);
								if (msg.length() == 0) {
									msg = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
		            break;
				}
				case CONTEXT_MENU_TYPE_INTERNAL_PLAY: {
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
		            break;
				}
				case CONTEXT_MENU_TYPE_EXTERNAL_PLAY: {
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
		            break;
				}
				case CONTEXT_MENU_TYPE_PAUSE: {
					if (audioService != null && playlist != null) {
			            // Acts only when the row is the player's current track in this playlist.
			            boolean isPlayingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isPlayingThisTrack) {
							audioService.startPosition = 0;
							audioService.setResumeRequested(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
		            break;
				}
				case CONTEXT_MENU_TYPE_STOP: {
					if (audioService != null && playlist != null) {
			            boolean isPlayingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isPlayingThisTrack) {
							audioService.startPosition = 0;
							audioService.setResumeRequested(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
		            break;
				}
				// For the current track, playback seeks to 0 and the saved progress resets. For
				// any other row, only the saved progress resets, and only when the cache service
				// is bound.
				case CONTEXT_MENU_TYPE_RESET: {
					boolean refreshList = false;
					if (audioService != null && playlist != null) {
			            boolean isPlayingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isPlayingThisTrack) {
							audioService.startPosition = 0;
							audioService.setResumeRequested(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemKey(position), 0);
							}
							refreshList = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemKey(position), 0);
							refreshList = true;
						}
						if (refreshList) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
		            break;
				}
				case CONTEXT_MENU_TYPE_BACKGROUND_DOWNLOAD: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
                            if (audioItem.isAudioTrack() && !audioItem.type.isStream()) {
								// Downloads through the bound cache service, or through a DOWNLOAD
								// intent with autoplay off when it is not bound.
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri);
								} else {
									Intent downloadIntent = new Intent("com.alratec.inc.canto.de.canario.timbrado.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
					}
		            break;
				}
				case CONTEXT_MENU_TYPE_DOWNLOAD_CANCEL: {
					// Cancelling needs a bound cache service; otherwise the entry does nothing.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
		            break;
				}
				case CONTEXT_MENU_TYPE_DELETE_CACHE: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// Deletes through the bound service, or through a DELETE intent when
							// it is not bound.
							if (audioCacheService != null) {
								audioCacheService.deleteCache(audioItem.uri);
							} else {
								Intent deleteIntent = new Intent("com.alratec.inc.canto.de.canario.timbrado.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
		            break;
				}
				case CONTEXT_MENU_TYPE_DOWNLOAD_QUEUE: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
                            if (audioItem.isAudioTrack() && !audioItem.type.isStream()) {
								// Builds a PLAY intent wrapped in a PendingIntent, which the cache
								// service fires after the download. The intent carries the
								// playlist id, the manager's action prefix, the title, and a
								// nested PendingIntent that reloads the saved playlist.
								int playId = IdGenerator.nextId();
								Playlist playlist = this.playlist;

								String title = audioItem.title;
								Intent playIntent = new Intent("com.alratec.inc.canto.de.canario.timbrado.audio.action.PLAY", null, Audio192085.this, AudioService.class);
								playIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.TRACK_INDEX", position);
								playIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.PLAYER_TYPE", 0);

								if (playlist != null) {
									playIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.PLAYLIST_ID", playlist.id);
								}

								String playlistManagerActionPrefix = Audio192085_PlaylistManager.getActionPrefix();
								playIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.PLAYLIST_MANAGER_PREFIX", playlistManagerActionPrefix);

								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.TITLE", title);
								}

								Intent loadPlaylistIntent = Audio192085_PlaylistManager.createLoadIntent(this, "Audio192085_playlist.json");

								// A fresh request code for each PendingIntent. Android reuses an
								// existing PendingIntent when the request code and intent match,
								// so distinct codes keep each download's play intent separate.
								int loaderId = IdGenerator.nextId();
								PendingIntent playlistPending = PendingIntent.getService(this, loaderId, loadPlaylistIntent, 0);

								playIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.PLAYLIST_LOAD_INTENT", playlistPending);

								PendingIntent pendingPlay = PendingIntent.getService(this, playId, playIntent, 0);

								if (pendingPlay != null) {

									// Downloads to local storage, then plays the selected item, if the download was successful.
									if (audioCacheService != null) {
										audioCacheService.startDownload(audioItem.uri, false, true, pendingPlay);
									} else {

										Intent downloadQueueIntent = new Intent("com.alratec.inc.canto.de.canario.timbrado.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										downloadQueueIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.FROM_URI", audioItem.uri);
										downloadQueueIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.AUTOPLAY", true);
										downloadQueueIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.AUTOPLAY_INTENT", pendingPlay);
										startService(downloadQueueIntent);
									}
									getEventName();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
		            break;
				}
				default:
		            return super.onContextItemSelected(item);
			}

			// Every known group counts as handled; unknown groups go to the superclass.
			return true;
		}

		return super.onContextItemSelected(item);
	}


    private void setItemAsSoundWithPermission(int requestType, int index) {

        // The request is recorded before any prompt, because the dialog and permission callbacks
        // finish it later. The request type is also the permission request code. With storage
        // permission already granted, it runs at once and the pending pair is cleared.
        pendingRequestType = requestType;
        pendingItemIndex = index;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code comes from pendingRequestType, which still
                                // holds the type recorded above when the user confirms.
                                ActivityCompat.requestPermissions(Audio192085.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestType);
            }
        } else {
            // Maps each menu group to its RingtoneManager type; any other request type does
            // nothing.
            switch (requestType) {
                case CONTEXT_MENU_TYPE_RINGTONE:
                    setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_TYPE_NOTIFICATION_SOUND:
                    setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_TYPE_ALARM_SOUND:
                    setItemAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }


    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

	    // One listener serves both buttons, and its which argument tells them apart.
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    //
    // Permission result handler.
    //
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // The request code is the menu group recorded earlier, and the stored pendingItemIndex
        // supplies the row. The pending pair is cleared whatever the outcome.
        switch (requestCode) {
            case CONTEXT_MENU_TYPE_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_MENU_TYPE_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_MENU_TYPE_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    private void requestWriteSettingsPermission(int requestType, int index) {
        pendingRequestType = requestType;
        pendingItemIndex = index;
        // Confirming opens the system write-settings screen for this package. The answer returns
        // through onActivityResult with REQUEST_CODE_WRITE_SETTINGS.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + "com.alratec.inc.canto.de.canario.timbrado"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before Android M, writing system settings needs no runtime grant, so the answer is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

	/**
	 * Fills in the track info fields for an item and shows the track info dialog.
	 *
	 * @param audioItem             The item we are showing info for.
	 * @param shoutcastInfo         The Shoutcast metadata we have acquired.
	 */
	void loadTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {

		// The pending state is cleared first, so cancelling the wait dialog after this point finds
		// no task to cancel.
		pendingTask = null;
		pendingItem = null;

	    if (handler != null) {
			// Posted to the UI thread, because this may be called from a metadata task's thread.
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String sep = System.getProperty("line.separator");

					// Compared against the shared empty instance by reference. Either that or null
					// means there is no Shoutcast data, so the item's own title is used.
					if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					} else {
						if (shoutcastInfo.getSongTitle().length() > 0) {
							// The stream's current song goes after the item title, separated by a
							// blank line.
							trackInfoTitle = audioItem.title + sep + sep + shoutcastInfo.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						// A non-zero status reads as online. The next lines add current and unique
						// listeners, peak, maximum and bitrate, one per line.
						trackInfoShoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep
								+ getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + sep
								+ getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + sep
								+ getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + sep
								+ getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					}

					// Artist, album and year are always blanked here, so dialogs opened this way
					// hide those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					// Set before showDialog, because onPrepareDialog fills the view only while
					// this is true.
					showingTrackInfo = true;
	                showDialog(DIALOG_TRACK_INFORMATION);
	                hasNewTrackInfo(audioItem.uri);
				}
			});
		}
	}


	/**
	 * Used both to decide whether a stream's metadata is fetched and after the info dialog is
	 * shown.
	 */
	private boolean hasNewTrackInfo(String uriText) {
		// False for a null URI and for the URI stored in lastBadUrl; any other URI counts as new.
		return uriText != null && !uriText.equals(lastBadUrl);
	}


    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        AlertDialog.Builder builder;
        switch (id) {
            case DIALOG_TRACK_INFORMATION:
				// A fresh view is inflated each time the dialog is created and stored, so
				// onPrepareDialog and onSaveInstanceState can reach it.
				trackInfoView = LayoutInflater.from(Audio192085.this).inflate(R.layout.audio_track_info, null);
				builder = new AlertDialog.Builder(Audio192085.this);
                builder.setTitle(R.string.track_info_dialog_title)
                		.setView(trackInfoView)
                		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					                public void onClick(DialogInterface dialog, int which) {
										// Both OK and cancel clear the flag, so a recreated
										// activity does not reopen the dialog.
										showingTrackInfo = false;
					                	}
                				})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							        public void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
						        	}
						        });
                dialog = builder.create();
            	break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(Audio192085.this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait dialog stops the running fetch and drops the pending
                        // item, so no info dialog appears afterwards.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }


    //
    // fill the data (images etc) at the last minute when you know the view is visible.
    //
    @Override
    protected void onPrepareDialog(final int dialogId, final Dialog dialog) {

        super.onPrepareDialog(dialogId, dialog);

		// Fills the info dialog from the trackInfo fields. Each section hides its heading, divider
		// and text when its value is null or empty, so only sections with data show.
		if (dialogId == DIALOG_TRACK_INFORMATION) {
			if (showingTrackInfo && trackInfoView != null) {

					// An empty title shows the track_has_no_title string instead of a blank.
					TextView textView = trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// Restore the saved scroll position.
							final ScrollView scrollview = trackInfoView.findViewById(R.id.scrollview);
							// Posted so the scroll happens after layout, when the content height
							// is known.
							if (scrollview != null) {
								scrollview.post(new Runnable() {
									public void run() {
										scrollview.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
			}
		}
        else if (dialogId == DIALOG_GETTING_TRACK_INFO)
        {

            // Preparing the wait dialog starts the fetch that matches the item's kind. The
            // listener later calls loadTrackInfo, which removes this dialog.
            if (pendingItem != null) {

                final AudioItem audioItem = pendingItem;

                // Streams are queried through MetadataFetchTask unless their URI is the one
                // recorded in lastBadUrl. In that case the dialog is filled from the item alone.
                if (audioItem.type.isStream()) {

                    // Streams are queried only when their URI differs from lastBadUrl.
                    if (hasNewTrackInfo(audioItem.uri)) {

                        // Start an AsyncTask to do the stream status check.
                        pendingItem = audioItem;
                        // The listener holds the activity and item, and pendingTask lets a cancel
                        // stop it.
                        MetadataFetchTask streamTask = new MetadataFetchTask(new Audio192085_MetadataListener(this, audioItem));
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});

                    } else {

                        // Load the information we already have into the dialog.
                        handler.post(new Audio192085_BasicTrackInfo(this, audioItem));
                    }

                } else {

                    pendingItem = audioItem;

                    TrackInfoListener listener = new Audio192085_TrackInfoListener(this, audioItem);

                    // Asset items are opened through AssetManager, with the playlist folder in
                    // front when it is set. Example: folder f and URI a.mp3 open f/a.mp3.
                    if (audioItem.isAsset()) {

                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        pendingTask = task;

                        try {
                            String filename = audioItem.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            // openFd throws IOException when the asset is missing, which leads to
                            // the failure path below.
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the pending state is cleared and the
                            // wait dialog is removed with the failure toast.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio192085_TrackInfoFailure(this));
                            }
                        }
                    } else {
                        // Any other item's metadata is read from its URI by a file task.
                        FileMetadataTask task = new FileMetadataTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }

            }
            else
            {
                // No pending item means there is nothing to fetch, so the wait dialog is removed
                // in a posted runnable that runs after this prepare call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }


    /**
     * The empty override does nothing when the user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }


}
