/*
 * Shows one audio playlist in a RecyclerView with play, pause, skip, shuffle and repeat controls,
 * and drives playback through a bound AudioService and downloads through a bound
 * AudioCacheService. The playlist is either built at once from four resource arrays or, when
 * Playlist.isExpandable says so, loaded or expanded by Audio192083_PlaylistManager, whose results
 * come back as local broadcasts that PlaylistManagerReceiver turns into the current playlist.
 * onStart binds both services and registers three local receivers, and onStop saves state, unbinds
 * and unregisters what onStart set up. Shuffle and repeat modes live in shared preferences and are
 * pushed into both the local playlist and the service's playlist. A per-track context menu routes
 * by group id to sound setting behind a two-step permission flow, sharing, track info dialogs and
 * cache downloads.
 */
package com.alratec.inc.canto.de.canario.timbrado;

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
 * Acts as its own click listener for the control buttons and as the adapter's item-click listener
 * and context-menu builder, so a row tap lands in onItemClick and a row menu is built by
 * onCreateItemContextMenu, whose group ids onContextItemSelected dispatches on.
 */
public class Audio192083 extends AndromoActivity
                         implements View.OnClickListener,
                                    PlaylistAdapter.ItemClickListener,
                                    PlaylistAdapter.ContextMenuBuilder {

    /**
     * Request codes for the storage permission; the same value also selects the sound type
     * (ringtone, notification or alarm) in setRingtoneWithPermission and
     * onRequestPermissionsResult, and is parked in pendingPermRequest while a dialog or system
     * screen is open.
     */
    private static final int PERM_REQ_SET_RINGTONE = 1;
    private static final int PERM_REQ_SET_NOTIFICATION = 2;
    private static final int PERM_REQ_SET_ALARM = 3;

    private static boolean enabled = true;

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared static helper for the key
        // "material".
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio192083_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Static, so one helper instance is shared by every instance of this activity.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * -1 means the app name resource has not been looked up yet; onCreate resolves it once, and
     * both share paths use it for the fallback listening_to text.
     */
    int appNameId = -1;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all three receivers through it, and before
        // onStop unregisters them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio192083_activity_title);

        // Inflate the music_controls layout.
        ViewStub stub = findViewById(R.id.music_controls);
        // The controls layout is swapped into the stub; with NO_ID the inflated root keeps the id
        // from its own layout instead of getting one from the stub. If inflation yields nothing,
        // the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Hook up the click listeners.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility
        // later; the null checks above keep any button already found.
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // Prev, next, shuffle and repeat all go to onClick, which tells them apart by view id; a
        // button missing from the layout is just skipped.
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleImageButton = findViewById(R.id.indicator_shuffle);
        if (shuffleImageButton != null) {
            shuffleImageButton.setOnClickListener(this);
        }
        ImageButton repeatImageButton = findViewById(R.id.indicator_repeat);
        if (repeatImageButton != null) {
            repeatImageButton.setOnClickListener(this);
        }


        // The recycler is required: setHasFixedSize is called without a null check, and later code
        // reads its adapter unchecked.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use the LayoutManager to determine how to position the items on screen.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        if (appNameId == -1) {
            appNameId = AppNameHelper.getAppNameId(this);
        }

        boolean showingTrackInfo;
        // Restoring after recreation: the field keeps the saved dialog flag, while the local copy
        // is also forced true when a metadata lookup was still pending and is used only for the
        // max-age choice below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastFailedMetadataUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The last title text is shown again at once so the control bar does not start blank;
            // setTrackTitle also writes it back into statusText.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Spinner-request, refresh-item and expandable flags are restored so
            // onCreateOptionsMenu rebuilds the same menu and spinner state.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            showingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Track index to start once both a playlist and the service are present; -1 means
            // none. refreshAdapter or onServiceConnected, whichever runs with both ready, plays it
            // and resets it to -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every create; refreshAdapter and onServiceConnected start track 0 only while
        // it is true.
        playOnStart = false;
        // When the playlist manager is idle the playlist is set up here. An expandable playlist is
        // loaded from the saved JSON with a max age of 24*60*60*1000 = 86,400,000 ms (one day), or
        // 0 when a track info dialog is showing or pending; a plain one is built synchronously
        // from the resource arrays.
        if (!Audio192083_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio192083_track_types, R.array.Audio192083_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(this.showingTrackInfo || showingTrackInfo ? 0 : 24 * 60 * 60 * 1000L);
            }
            else {
                // Uses the same id as expandPlaylist, so both routes give the playlist one
                // identity.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio192083/playlist_665582_633959_192083";
                Playlist.PlaylistBuilder filledBuilder = builder.withResources(this,
                        R.array.Audio192083_track_files,
                        R.array.Audio192083_track_titles,
                        R.array.Audio192083_track_descriptions,
                        R.array.Audio192083_track_types);
                filledBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Modes come from shared preferences so a rebuilt playlist keeps the last shuffle
                // and repeat choice.
                filledBuilder.shuffleMode = getPlaylistMode();
                filledBuilder.repeatMode = getRepeatMode();
                filledBuilder.ownerClassName = getClass().getName();
                playlist = filledBuilder.build();
                refreshAdapter();
            }
        }
        else {
            // The manager is already loading or expanding, so no new request is sent. Only on a
            // fresh create is the expandable flag computed here; after recreation it came from the
            // bundle. An expansion in progress shows the spinner, or requests it for when the menu
            // exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio192083_track_types, R.array.Audio192083_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio192083_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys control the media stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is recorded once; rotation stays -1 when no display is returned.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyColors to derive both colors from the toolbar theme.
        applyColors(-1);
    }

    /**
     * -1 is the sentinel for deriving colors from the toolbar theme; because -1 is also
     * 0xFFFFFFFF, an opaque white seed takes the theme path too. secondaryColor is a contrast
     * color against the theme's primary when a toolbar theme exists, and otherwise equals
     * primaryColor.
     */
    private void applyColors(int primaryColorSeed) {
        if (primaryColorSeed == -1) {
            int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // With no toolbar theme, primaryColor keeps its previous value, initially 0xdfffffff.
            if (theme != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemePrimaryColor(this, theme));
            }
        }
        else {
            primaryColor = primaryColorSeed;
        }
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getContrastColor(ThemeUtils.getThemePrimaryColor(this, toolbarTheme),
                                                              primaryColor);
        }

        // Transport buttons, title and time texts take primaryColor; the shuffle and repeat icons
        // take secondaryColor here and are re-tinted by mode in updateShuffleIndicator and
        // updateRepeatIndicator.
        ImageView playImageButton = findViewById(R.id.play);
        if (playImageButton != null) {
            playImageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageButton = findViewById(R.id.pause);
        if (pauseImageButton != null) {
            pauseImageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView nowPlayingText = findViewById(R.id.track_title);
        if (nowPlayingText != null) {
            nowPlayingText.setTextColor(primaryColor);
        }

        TextView currentTimeText = findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(primaryColor);
        }
        ImageView prevImageButton = findViewById(R.id.prev);
        if (prevImageButton != null) {
            prevImageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageButton = findViewById(R.id.next);
        if (nextImageButton != null) {
            nextImageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorShuffleImageButton = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffleImageButton != null) {
            indicatorShuffleImageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeatImageButton = findViewById(R.id.indicator_repeat);
        if (indicatorRepeatImageButton != null) {
            indicatorRepeatImageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int primaryColor) {
        // -1 means no background swatch: the control bar keeps its background, but the foreground
        // colors are still reapplied below.
        if (bgColor != -1) {
            toolbarColor = bgColor;

            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(primaryColor);
    }

    private boolean playOnStart;
    private int rotation = -1;
    private int toolbarColor;


    /**
     * Builds "audio_event" from the activity type string.
     */
    private static String eventName() {
        return ("Audio".toLowerCase() + "_event");
    }


    /**
     * Saved and restored with the instance state; decides whether onStop saves the playlist and
     * whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;


    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;


    @Override
    protected void onStart() {
        super.onStart();

        // The player type is re-read from preferences on each start.
        streamType = PodcastPreferences.getPlayerType(this);

        // serviceBinding marks a bind whose connection callback has not arrived yet, so a second
        // start does not bind twice. The start intent carries player type 0.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.alratec.inc.canto.de.canario.timbrado.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // cacheBound holds the result of bindService; if binding fails it stays false and the next
        // onStart tries again.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field, so a start after a stop registers a fresh one.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.alratec.inc.canto.de.canario.timbrado.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.alratec.inc.canto.de.canario.timbrado.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.alratec.inc.canto.de.canario.timbrado.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.alratec.inc.canto.de.canario.timbrado.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.alratec.inc.canto.de.canario.timbrado.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Results from SetRingtoneService, which setRingtone starts.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.alratec.inc.canto.de.canario.timbrado.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.alratec.inc.canto.de.canario.timbrado.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Results of the load, save and expand requests sent to the playlist manager by
        // loadPlaylist, savePlaylist and expandPlaylist.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.alratec.inc.canto.de.canario.timbrado.Audio192083.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.alratec.inc.canto.de.canario.timbrado.Audio192083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.alratec.inc.canto.de.canario.timbrado.Audio192083.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.alratec.inc.canto.de.canario.timbrado.Audio192083.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.alratec.inc.canto.de.canario.timbrado.Audio192083.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Draws the controls from the current service state; when the connection arrives,
        // onServiceConnected calls it again.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is refreshed on restart: status EXPANDED requests a new
        // expansion, SAVED reloads the saved copy with a one-day max age, and any other status
        // leaves the playlist as it is.
        if (playlistExpandable) {
            AdManager.resumeAds();

            PlaylistStatus status = Audio192083_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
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
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Scroll position and playback state are written on every pause, so refreshAdapter can
        // scroll back to the same row.
        savePlaybackState();

        // Reset on each pause; onRetainCustomNonConfigurationInstance sets it true during a
        // configuration change.
        configurationChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is handed to the manager for saving unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio192083_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache sync is cancelled before the cache service it reads through is unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds also when only a bind is pending, and resets both flags so onStart binds again
        // next time.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        // Cached views are dropped so the next setTrackTitle and updatePlaybackUi look them up
        // again; progressUpdater also stops reposting once seekBar is null.
        this.titleView = null;
        this.seekBar = null;

        // Collapses the spinner and clears progressWhenReady, so no spinner request carries over
        // to the next start.
        hideRefreshSpinner();
    }

    @Override
    protected void onDestroy() {

        // A metadata lookup still running is cancelled so it cannot report back to this destroyed
        // activity; the service reference is dropped too.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    private boolean configurationChanging;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Keys written here must match the ones read in onCreate.
        super.onSaveInstanceState(savedInstanceState);

        // A pending track-info item is saved so onCreate can force the dialog state back on.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastFailedMetadataUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is shown; otherwise no
        // offset is stored and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays. The
     * manager's current playlist is first set to one built without those arrays, carrying only id,
     * modes and owner class, and the request asks for a save to the JSON file afterwards.
     * Completion arrives as PLAYLIST_EXPANDED or ERROR; the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent playlistLoadIntent = new Intent("com.alratec.inc.canto.de.canario.timbrado.Audio192083.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio192083_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio192083/playlist_665582_633959_192083";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio192083_PlaylistManager.setCurrentPlaylist(builder.build());
        playlistLoadIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio192083_track_files);
        playlistLoadIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio192083_track_titles);
        playlistLoadIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio192083_track_descriptions);
        playlistLoadIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio192083_track_types);
        playlistLoadIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.FILENAME",
                "Audio192083_playlist.json");
        playlistLoadIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistLoadIntent);

        showRefreshSpinner();
    }


    /**
     * Installs the playlist in the list: the adapter is created once and later only given the new
     * playlist, and the list scrolls to listIndex written by savePlaybackState. Autoplay runs only
     * with both playlist and service: a pending autoPlayTrack plays if the service is stopped, or
     * paused on another playlist, and is cleared either way. Example: autoPlayTrack 3 while the
     * service plays another playlist starts nothing but still resets to -1.
     */
    private void refreshAdapter() {
        if (recyclerView == null) { return; }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio192083));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (!playOnStart) {
                return;
            }
            else {
                // Start playback automatically
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) {
                    playTrackAt(0);
                }
            }
            playOnStart = false;
        }
    }


    @Override
    public final void onItemClick(int adapterPosition) {
        if (adapterPosition >= 0) {
            playTrackAt(adapterPosition);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Plays the row at adapterPosition. The local playlist's current index moves even without a
     * service, but playback needs a service and an item at that position. The service gets this
     * playlist, start position 0 and no resume, then a play command with the index.
     */
    private void playTrackAt(final int adapterPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(adapterPosition);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audio = (adapter != null) ? (AudioItem) adapter.getItem(adapterPosition) : null;
        if (audio != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResumeRequested(false);
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.TRACK_INDEX", adapterPosition);

                startService(i);

                // Nulling titleView makes updatePlaybackUi treat the title as unset and show the
                // new now-playing text.
                this.titleView = null;

                // If the service is not bound, the same play intent is used to bind and
                // onServiceConnected redraws; otherwise the UI is redrawn at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(i, playerConnection, BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * A named preferences file, separate from the activity-private one used for listIndex; it
     * holds REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.alratec.inc.canto.de.canario.timbrado.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, the local playlist, the indicator
     * and the REPEAT_MODE preference, which commit writes synchronously. A null or empty message
     * shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null) {
            if (toastMsg.length() > 0) {
                showToast(toastMsg);
            }
        }
    }

    /**
     * Sets the shuffle mode on the local playlist and on the service's playlist, shuffling each
     * when switching to SHUFFLE. The service's copy is reshuffled only when there is no local
     * playlist or it does not share the local one's shuffle order.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = (audioService != null)
                                          ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist == null ||
                 !audioServicePlaylist.sharesShuffleOrder(playlist))) {
                audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null) {
            if (toastMsg.length() > 0) {
                showToast(toastMsg);
            }
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as default; valueOf throws IllegalArgumentException if the stored
     * name is not a RepeatMode constant. The fallback chain of playlist, service and OFF is used
     * only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode defaultMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultName = Playlist.RepeatMode.OFF.name();
            String name = prefs.getString("REPEAT_MODE", defaultName);
            defaultMode = Playlist.RepeatMode.valueOf(name);
        }
        if (defaultMode == null) {
            if (playlist != null) {
                defaultMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                defaultMode = audioService.getRepeatMode();
            }
            else {
                defaultMode = Playlist.RepeatMode.OFF;
            }
        }
        return defaultMode;
    }

    /**
     * Same scheme as getRepeatMode, with PLAYLIST_MODE and SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode defaultMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultName = Playlist.ShuffleMode.SEQUENTIAL.name();
            String name = prefs.getString("PLAYLIST_MODE", defaultName);
            defaultMode = Playlist.ShuffleMode.valueOf(name);
        }
        if (defaultMode == null) {
            if (playlist != null) {
                defaultMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                defaultMode = audioService.getShuffleMode();
            }
            else {
                defaultMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return defaultMode;
    }

    /**
     * Stores the first fully visible row as listIndex, -1 (no such row) becoming 0, plus the
     * playback state name and current track index when a playlist exists.
     */
    private void savePlaybackState() {

        if (this.layoutManager == null) { return ; }

        int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1) { position = 0; }

        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {

            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                editor.putInt("listIndex", position);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced into the toolbar with its own icon when enabled and removed from the
        // menu otherwise.
        if (shareMenuEnabled) {
            MenuItem item;
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for playlists that can be refreshed. If a spinner was
        // requested before the menu existed, progressWhenReady is set and the spinner starts now
        // that refreshMenuItem is known.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload receives the inflater, the menu and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;

        // Radio check states follow the stored modes: SEQUENTIAL checks shuffle off, any other
        // mode checks shuffle on.
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem;
                final int selectedId = (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                subItem = subMenu.findItem(selectedId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        // Each repeat mode checks its own item; selectedId starts at the off item.
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem;
                int selectedId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        selectedId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                }
                subItem = subMenu.findItem(selectedId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Refresh saves the scroll position first, then requests a fresh expansion from the
            // resource arrays.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Shuffle items leave handled false, so they also pass to the superclass.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            // Repeat changes apply only when a playlist exists; otherwise the item falls through
            // to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Stop is sent only with a connected service, but the item counts as handled either
            // way.
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Share text prefers the service's now-playing text (skipped when empty or the
            // no-track text) followed by a space and the current item's URI; without a track it
            // describes the playlist's current item; with neither, the app name is used. Example:
            // now playing "Song" with URI u gives the listening_to text for "Song", a space, then
            // u.
            case R.id.share: {

                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null &&
                            track.length() > 0 &&
                            !track.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, track);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameId));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;
            }
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * True only when a service is connected, a playlist exists and isSamePlaylist matches it to
     * the service's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * The item id carries the playlist index and the group id selects the action.
     * onCreateItemContextMenu adds groups 1 to 4, 6 and 11 to 19. An id of -1 and unknown groups
     * go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        Intent i;

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int menuGroupId = item.getGroupId();

        switch(menuGroupId) {

            // Ringtone
            case 1:
                // Setting a sound needs write-settings access first; without it the user is sent
                // to the system screen, and onActivityResult resumes with the storage-permission
                // step.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(Audio192083.PERM_REQ_SET_RINGTONE, index);
                    }
                    else {
                        requestWriteSettingsThenSet(Audio192083.PERM_REQ_SET_RINGTONE, index);
                    }
                }
                break;

            // Notification sound
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(Audio192083.PERM_REQ_SET_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsThenSet(Audio192083.PERM_REQ_SET_NOTIFICATION, index);
                    }
                }
                break;

            // Alarm sound
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(Audio192083.PERM_REQ_SET_ALARM, index);
                    }
                    else {
                        requestWriteSettingsThenSet(Audio192083.PERM_REQ_SET_ALARM, index);
                    }
                }
                break;

            // Share
            case 4:
                // Shares the row's description, or the app-name text when the item yields none; a
                // missing item or playlist shows a toast instead.
                if (shareEnabled) {
                    i = null;
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(index);
                        if (audio != null) {
                            String shareMessage = describeItem(audio);
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to,
                                        AppNameHelper.getAppName(this, appNameId));
                            }
                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (i != null) {
                        startActivity(i);
                    }
                }
                break;

            // Track info
            case 6:
                // Only records the item and opens the progress dialog; onPrepareDialog starts the
                // actual lookup for pendingItem.
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(index);
                    if (audio != null) {
                        audio.type.isStream();
                        pendingItem = audio;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Download, then play
            case 11:
                // Downloads a non-stream audio track and has the cache service fire a PLAY intent
                // when done. That intent carries the track index, player type 0, playlist id,
                // manager prefix and title, plus a PendingIntent that reloads the playlist from
                // the JSON file.
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(index);
                    if (audio != null && audio.isAudioTrack() && !audio.type.isStream()) {

                        // Fresh request codes from IdGenerator keep each PendingIntent distinct:
                        // intents differing only in extras would otherwise match an existing
                        // PendingIntent, and with flags 0 its old extras would be kept.
                        int actualCode = IdGenerator.nextId();

                        Playlist completionPlaylist = playlist;
                        String completionTitle = audio.title;
                        Intent completionIntent = new Intent("com.alratec.inc.canto.de.canario.timbrado.audio.action.PLAY",
                                null, this, AudioService.class);
                        completionIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.TRACK_INDEX", index);
                        completionIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.PLAYER_TYPE", 0);
                        if (completionPlaylist != null) {
                            completionIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.PLAYLIST_ID",
                                    completionPlaylist.id);
                        }
                        completionIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio192083_PlaylistManager.getActionPrefix());
                        if (completionTitle != null && !completionTitle.isEmpty()) {
                            completionIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.TITLE",
                                    completionTitle);
                        }

                        Intent playlistLoadIntent = Audio192083_PlaylistManager.createLoadIntent(this, "Audio192083_playlist.json");
                        completionIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), playlistLoadIntent, 0));

                        PendingIntent completionPendingIntent =
                                PendingIntent.getService(this, actualCode, completionIntent, 0);

                        if (completionPendingIntent != null) {
                            // A bound cache service gets the call directly; otherwise the download
                            // starts as a service command carrying the same autoplay
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audio.uri,
                                        false,
                                        true,
                                        completionPendingIntent);
                            } else {
                                i = new Intent("com.alratec.inc.canto.de.canario.timbrado.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.FROM_URI", audio.uri);
                                i.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.AUTOPLAY", true);
                                i.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.AUTOPLAY_INTENT",
                                        completionPendingIntent);
                                startService(i);
                            }

                            eventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download
            case 12:
                // Plain download with no autoplay; streams and non-audio items are skipped.
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(index);
                    if (audio != null && audio.isAudioTrack() && !audio.type.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audio.uri);
                        }
                        else {
                            i = new Intent("com.alratec.inc.canto.de.canario.timbrado.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.FROM_URI", audio.uri);
                            i.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }
                break;

            // Cancel download
            case 13:
                // Cancelling needs the bound cache service; there is no command fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audio = playlist.getItem(index);
                    if (audio != null) {
                        audioCacheService.cancelDownload(audio.uri);
                    }
                }
                break;

            // Play
            case 14:
                // Groups 14 and 15 both play the row.
                playTrackAt(index);
                eventName();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrackAt(index);
                eventName();
                getActivityTitleForAnalytics();
                break;

            // Pause
            case 16:
                // Pause and stop act only on the row that is current in the playlist the service
                // is playing; other rows are ignored.
                if (audioService != null && playlist != null && isPlayingThisPlaylist() && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setResumeRequested(false);
                    i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;

            // Stop
            case 17:
                if (audioService != null && playlist != null && isPlayingThisPlaylist() && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setResumeRequested(false);
                    i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;

            // Restart
            case 18: {
                // positionReset records that a stored position changed, so the rows are redrawn. The
                // playing track is also rewound in the player; other tracks only have their cached
                // position reset.
                boolean positionReset = false;
                if (audioService != null && playlist != null) {
                    if (isPlayingThisPlaylist() && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setResumeRequested(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemKey(index), 0);
                        }
                        positionReset = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemKey(index), 0);
                        positionReset = true;
                    }

                    if (positionReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Delete download
            case 19:
                // Deletes the cached file through the bound service, or as a DELETE service
                // command when the service is not bound.
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(index);
                    if (audio != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audio.uri);
                        }
                        else {
                            i = new Intent("com.alratec.inc.canto.de.canario.timbrado.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.FROM_URI", audio.uri);
                            startService(i);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Runs the storage-permission step before setting a sound. The request code and item index are
     * parked in pendingPermRequest and pendingPermResult for the asynchronous result. With
     * permission already granted the sound is set at once and both are cleared to -1.
     */
    private void setRingtoneWithPermission(final int permReqId, final int itemId) {
        pendingPermRequest = permReqId;
        pendingPermResult = itemId;

        final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

        if (ContextCompat.checkSelfPermission(this,
                WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            boolean needRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    WRITE_EXTERNAL_STORAGE);

            if (needRationale) {
                // Explain first; the permission is requested once the user confirms.
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermRequest is read when the user confirms, so it must
                                // still hold the request code then; the negative button and cancel
                                // clear both pending values.
                                ActivityCompat.requestPermissions(Audio192083.this,
                                        new String[]{WRITE_EXTERNAL_STORAGE},
                                        pendingPermRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermRequest = -1;
                                pendingPermResult = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPermResult = -1;
                    }
                };
                showPermissionDialog(msg, listener, cancelListener);
                return;
            }
            // No rationale needed: request directly, with the answer delivered to
            // onRequestPermissionsResult under permReqId.
            ActivityCompat.requestPermissions(this,
                    new String[]{WRITE_EXTERNAL_STORAGE},
                    permReqId);
        }
        else {
            // The request code picks the RingtoneManager type.
            switch (permReqId) {
               case Audio192083.PERM_REQ_SET_RINGTONE:
                   setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                   break;
               case Audio192083.PERM_REQ_SET_NOTIFICATION:
                   setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                   break;
               case Audio192083.PERM_REQ_SET_ALARM:
                   setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                   break;
                default:
                    break;
            }
           pendingPermRequest = -1;
           pendingPermResult = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * without a button calls cancelListener.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(msg)
                .setPositiveButton(android.R.string.ok,
                        listener)
                .setNegativeButton(android.R.string.cancel,
                        listener)
                .setOnCancelListener(cancelListener);

        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * A granted result uses the item index parked in pendingPermResult. Both pending values are
     * cleared after every result, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case Audio192083.PERM_REQ_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermResult, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case Audio192083.PERM_REQ_SET_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermResult, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case Audio192083.PERM_REQ_SET_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermResult, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermRequest = -1;
        pendingPermResult = -1;
    }

    private int pendingPermRequest = -1;
    private int pendingPermResult = -1;

    /**
     * Shows an explanation, then opens the system write-settings screen for this package with
     * request code 50; onActivityResult continues from the parked request code and item index.
     */
    private void requestWriteSettingsThenSet(final int permReqId, final int itemId) {

        pendingPermRequest = permReqId;
        pendingPermResult = itemId;

        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.alratec.inc.canto.de.canario.timbrado"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermRequest = -1;
                        pendingPermResult = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermRequest = -1;
                pendingPermResult = -1;
            }
        };
        showPermissionDialog(msg, listener, cancelListener);
    }

    /**
     * Before API 23 there is no runtime check, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * True while the track info dialog should be shown; saved with the instance state and cleared
     * by the dialog's OK button or cancel.
     */
    boolean showingTrackInfo;

    /**
     * Track info text and scroll offset, filled by setShoutcastTrackInfo and drawn by
     * onPrepareDialog; all are saved with the instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose info is being fetched and the task fetching it; both are null when no lookup
     * runs.
     */
    AudioItem pendingItem;
    MetadataTask pendingTask;
    /**
     * URL of the last failed stream metadata lookup; a stream with this URL is not fetched again.
     * volatile makes a write from one thread visible to reads on another.
     */
    volatile String lastFailedMetadataUrl;

    /**
     * Can be called off the main thread: it clears the pending lookup, then posts the dialog swap
     * to the main-thread handler, which removes the progress dialog, fills the info fields, resets
     * the scroll offset and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item,
                               final ShoutcastInfo shoutcastInfo) {

        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    Audio192083.this.removeDialog(
                            Audio192083.DIALOG_GETTING_TRACK_INFO);

                    setShoutcastTrackInfo(item, shoutcastInfo);

                    Audio192083.this.trackInfoScrollY = 0;
                    Audio192083.this.showingTrackInfo = true;

                    Audio192083.this.showDialog(
                            Audio192083.DIALOG_TRACK_INFO);

                    isNewMetadataUrl(item.uri);
                }
            });
        }
    }

    /**
     * Example: item title "Radio" with song "Tune" gives "Radio", two line separators, then
     * "Tune". A status other than 0 reads as online. ShoutcastInfo.empty() is compared by identity
     * and counts as no info. Artist, album and year are cleared so their rows are hidden.
     */
    private void setShoutcastTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        if (shoutcastInfo != null &&
                shoutcastInfo != ShoutcastInfo.empty()) {
            // Platform line separator; title and song are joined by two of them, which leaves one
            // empty line between.
            String lineSeparator = System.getProperty("line.separator");
            if (shoutcastInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            String status = getString(shoutcastInfo.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline);

            // Listener figures come one per line: status, current and unique listeners, peak,
            // maximum, then bitrate.
            trackInfoShoutcast =
                    status + lineSeparator +
                            getString(R.string.metadata_current_listeners,
                                    shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) +
                            lineSeparator +
                            getString(R.string.metadata_peak_listeners,
                                    shoutcastInfo.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners,
                                    shoutcastInfo.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate,
                                    shoutcastInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * False for a null URL. Otherwise true only when the URL differs from lastFailedMetadataUrl, which
     * is saved and restored with the instance state.
     */
    private boolean isNewMetadataUrl(String url) {
        return (url != null) && !url.equals(lastFailedMetadataUrl);
    }

    private View trackInfoView;

    /**
     * Dialog ids for showDialog; onCreateDialog and onPrepareDialog switch on them and pass any
     * other id to the superclass.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    @Override
    protected Dialog onCreateDialog(int id) {
        // The framework creates each dialog once per id and keeps it until removeDialog;
        // onPrepareDialog refills it on every show.
        Dialog dialog;

        switch(id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Audio192083.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Audio192083.this.showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog so a new
                // one is created next time; with no task it is only dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Audio192083.this.pendingTask != null) {
                            Audio192083.this.pendingTask.cancel(true);
                            Audio192083.this.pendingTask = null;
                            Audio192083.this.pendingItem = null;

                            Audio192083.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case DIALOG_TRACK_INFO:
            {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;

                    // An empty or null title shows the no-title text instead.
                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View albumHeadingView, artistHeadingView, yearHeadingView,
                            descHeadingView, shoutcastHeadingView;
                    View artistLineView, albumLineView, yearLineView, descLineView,
                            shoutcastLineView;
                    TextView artistTextView, albumTextView, yearTextView,
                            descTextView, shoutcastTextView;

                    artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    artistTextView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    albumLineView = trackInfoView.findViewById(R.id.album_line);
                    albumTextView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    yearLineView = trackInfoView.findViewById(R.id.year_line);
                    yearTextView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    descHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    descLineView = trackInfoView.findViewById(R.id.description_line);
                    descTextView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (descHeadingView != null) {
                            descHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descLineView != null) {
                            descLineView.setVisibility(View.VISIBLE);
                        }
                        if (descTextView != null) {
                            descTextView.setText(trackInfoDescription);
                            descTextView.setVisibility(View.VISIBLE);
                            // The saved offset is applied in a posted runnable so it runs after
                            // the text is laid out; only the description branch restores it.
                            final ScrollView scrollView =
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0,
                                                Audio192083.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descHeadingView != null) {
                            descHeadingView.setVisibility(View.GONE);
                        }
                        if (descLineView != null) {
                            descLineView.setVisibility(View.GONE);
                        }
                        if (descTextView != null) {
                            descTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

            case DIALOG_GETTING_TRACK_INFO:
            {
                // Streams get network metadata, assets are read through an AssetFileDescriptor,
                // and anything else is read from its URI. Each path stores its task in pendingTask
                // so cancelling the dialog can stop it.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isStream()) {
                        // For a stream whose URL equals lastFailedMetadataUrl, no network lookup is
                        // made and the dialog shows only the item's own title and description.
                        if (isNewMetadataUrl(item.uri)) {
                            pendingItem = item;
                            MetadataFetchTask task = new MetadataFetchTask(new Audio192083_MetadataListener(this, item));
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }
                        // A stream whose URL failed before gets the basic info at once, posted to
                        // the handler.
                        handler.post(new Audio192083_BasicTrackInfo(this, item));
                        return;
                    }

                    pendingItem = item;
                    final TrackInfoListener listener = new Audio192083_TrackInfoListener(this, item);

                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        pendingTask = task;

                        // The asset path is the playlist folder plus the file name: folder
                        // "sounds" with uri "a.mp3" gives "sounds/a.mp3", and an empty or null
                        // folder gives just "a.mp3".
                        try {
                            String filename = item.uri;
                            String assetsFolder = playlist.folder;
                            String url = (assetsFolder != null && !"".equals(assetsFolder))
                                    ? assetsFolder + "/" + filename : filename;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                            return;
                        } catch (IOException exception) {
                            exception.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Audio192083_BasicTrackInfo(this, item));
                            }
                            return;
                        }
                    }

                    FileMetadataTask task = new FileMetadataTask(listener);
                    pendingTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }
                // Nothing to look up, as after a restore without a pending item: the progress
                // dialog is removed, posted so it happens after this prepare call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio192083.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // 50 is the request code used by requestWriteSettingsThenSet. If access is now granted and
        // an action is parked, the storage-permission step runs next; otherwise the parked action
        // is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermRequest != -1 && pendingPermResult != -1) {
                    setRingtoneWithPermission(pendingPermRequest, pendingPermResult);
                }
            }
            else {
                pendingPermRequest = -1;
                pendingPermResult = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * A missing TelephonyManager counts as phone-capable; only a reported PHONE_TYPE_NONE blocks
     * ringtone setting.
     */
    private boolean isPhoneCapable() {
        TelephonyManager manager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Hands one playlist item to SetRingtoneService for the given sound type, after checking that
     * external storage is mounted, the index is valid, the item is not a stream, and for ringtones
     * that the device is phone-capable. Each failed check shows a toast and starts nothing.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();

                    } else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();

                    } else {
                        Intent svcIntent = new Intent(this, SetRingtoneService.class);
                        svcIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.SetRingtoneService.AUDIO_ITEM", item);
                        svcIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        svcIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(svcIntent);
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType) {

        String typeName;

        switch (ringtoneType) {

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Examples: title "Song", artist "A", year "1999" gives "Song (A, 1999)". Album only gives
     * "Song (B)". A URL item gets its filename appended after a space. With no title the filename
     * alone is used. A found text is wrapped in the listening_to string; with none it is empty.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                boolean hasStuffInParentheses = (hasArtist || hasAlbum || hasYear);

                if (hasStuffInParentheses) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            details += album;
                            if (hasYear) {
                                details += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                details += year;
                            }
                        }
                    }
                    title = details + ")";
                }
                if (item.hasUri()) {
                    // The title is non-empty in this branch, so the URI follows after one space.
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                String filename = item.uri;
                if (filename != null) {
                    int length = filename.length();
                    if (length > 0) {
                        text = item.uri;
                    }
                }
            }
        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }


    /**
     * Per-action switches read both when building the row menu and when handling its choice.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Builds the row menu only for a valid index; group ids match onContextItemSelected and each
     * item id carries the row index. Ringtone needs a phone-capable device, the download group a
     * non-stream audio track, and cancel also a bound cache service. Pause, stop and restart
     * appear for the current row of the playing playlist; other rows get restart only when both
     * services are bound.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {

        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (isPhoneCapable()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            if (item != null && item.isAudioTrack() && !item.type.isStream()) {
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
                if (audioCacheService != null) {
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                }
                menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
            }
            menu.add(14, index, 0, R.string.audio_context_menu_play);
            if (isPlayingThisPlaylist() && playlist.isCurrentIndex(index)) {
                menu.add(16, index, 0, R.string.audio_context_menu_pause);
                menu.add(17, index, 0, R.string.audio_context_menu_stop);
                menu.add(18, index, 0, R.string.audio_context_menu_restart);
            }
            else if (audioService != null && audioCacheService != null) {
                menu.add(18, index, 0, R.string.audio_context_menu_restart);
            }
        }
    }

    private boolean shareMenuEnabled = true;  // false disables menu; true enables menu



    /**
     * If the refresh item is not in the menu yet, the request is remembered in progressWhenReady
     * and onCreateOptionsMenu starts the spinner later.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Dispatches the control bar by view id.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {

            int viewId = view.getId();

            // Play hands this playlist to the service and starts its current index, or 0 with no
            // playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.PLAYER_TYPE", 0);
                    startService(i);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            }

            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            }

            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            }
            // Skip back.
            else if (viewId == R.id.prev) {
                // While this playlist is playing, the service moves the track; otherwise only the
                // local current index moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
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
            }
            // Skip forward.
            else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            // Shuffle
            else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            // Repeat
            else if (viewId == R.id.indicator_repeat) {

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }


    /**
     * Reconciles the cache service's record for every playlist item with the files on disk and
     * with what the player is doing, off the main thread. owner must be set before execute, as
     * cacheConnection does. The result says whether any record changed, and onPostExecute then
     * redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio192083 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = owner.playlist;
            boolean updated = false;

            if (playlist != null && owner.audioCacheService != null) {

                // Caching and auto-download settings are read once per run.
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean downloadQueuedItems = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {

                    boolean isPlayingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When another playlist is playing, comparison is against AudioItem.empty(),
                    // so no item here counts as the playing track.
                    AudioItem playingItem = isPlayingThisPlaylist
                            ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = owner.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audio = owner.playlist.getItem(i);
                        if (audio != null) {
                            String filename = audio.uri;
                            boolean isPlayingThisTrack = audio.isSameTrack(playingItem);

                            if (owner.audioCacheService.hasCacheItem(filename)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(filename);

                                // A record marked cached is unmarked if caching is off or its file
                                // is gone. A DOWNLOADED record not yet marked becomes cached when
                                // the file exists, and is reset to NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(cachingEnabled && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.audioCacheService.setCached(filename, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    if (cachingEnabled && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setCached(filename, true);
                                    } else {
                                        owner.audioCacheService.setState(filename, CacheItem.CacheItemState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheItemState state = cacheItem.state;

                                // QUEUED items are downloaded when auto-download is on; items left
                                // in PLAYING or STREAMING that are not the current track become
                                // STOPPED.
                                if (downloadQueuedItems && state == CacheItem.CacheItemState.QUEUED) {
                                    if (audio.isAudioTrack() && !audio.type.isStream()) {
                                        owner.audioCacheService.download(audio.uri);
                                    }
                                } else if ((state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING)
                                        && (!isPlayingThisPlaylist || !isPlayingThisTrack)) {
                                    owner.audioCacheService.setState(filename, CacheItem.CacheItemState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isPlayingThisPlaylist && isPlayingThisTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setState(filename, CacheItem.CacheItemState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setState(filename, CacheItem.CacheItemState.PLAYING);
                                    }
                                    updated = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setState(filename, CacheItem.CacheItemState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player only the file checks run; playback states are left alone.
                    int playlistSize = owner.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audio = owner.playlist.getItem(i);
                        if (audio != null) {
                            String filename = audio.uri;
                            if (owner.audioCacheService.hasCacheItem(filename)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(filename);

                                if (cacheItem.cached) {
                                    if (!(cachingEnabled && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.audioCacheService.setCached(filename, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    if (cachingEnabled && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setCached(filename, true);
                                    } else {
                                        owner.audioCacheService.setState(filename, CacheItem.CacheItemState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // A cancelled task or a recycler gone since the start skips the redraw.
            if (!isCancelled() && updated && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }


    /**
     * The running sync, kept so onStop can cancel it.
     */
    private CacheSyncTask cacheTask;

    /**
     * False for a null or empty path, or without the cache service. The path is resolved through
     * getCacheFilePath before the existence check.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCacheFilePath(path)).exists();
    }

    /**
     * Redraws the control bar from the service, looking the seekbar up again since onStop drops
     * it. When this playlist is playing, max and progress come from the service, -1 for position
     * or duration shows 0:00, and while playing progressUpdater is scheduled after 1000 ms.
     * Otherwise everything returns to the idle no-track state and the rows are redrawn.
     */
    private void updatePlaybackUi() {

        this.seekBar = findViewById(R.id.seekbar);
        final SeekBar seekBar = this.seekBar;

        if (seekBar != null) {

            if (audioService != null && isPlayingThisPlaylist()) {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when none is known or it still shows the no-track
                    // text, so a newer text from NOW_PLAYING_TEXT_CHANGED is kept.
                    if (this.titleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {

                        // Only user drags seek, and only on the playlist the service is playing;
                        // programmatic progress updates also reach this callback and must not
                        // seek.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {

                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ticks once per second: reads the position, updates bar and time text (-1 shows 0:00), and
     * reposts itself only while the service is playing. It stops when playback stops or seekBar is
     * nulled in onStop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(formatTime(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Re-finds the seekbar if onStop dropped it, then zeroes bar and time text.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * progressWhenReady records a spinner requested before the refresh item existed; refreshNeeded
     * says whether the menu includes refresh. Both are saved with the instance state.
     */
    private boolean progressWhenReady;
    private boolean refreshNeeded;
    private MenuItem refreshMenuItem;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Asks the manager to load the saved JSON no older than maxAgeMillis; the answer arrives as
     * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED (which triggers an expansion) or ERROR.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistLoadIntent = new Intent("com.alratec.inc.canto.de.canario.timbrado.Audio192083.PlaylistManager.action.LOAD",
                null, this, Audio192083_PlaylistManager.class);
        playlistLoadIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.FILENAME",
                "Audio192083_playlist.json");
        playlistLoadIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(playlistLoadIntent);
    }

    /**
     * The intent carries only the filename, so the playlist is placed in the manager's static
     * current-playlist slot before the SAVE request.
     */
    private void savePlaylist() {
        Intent playlistSaveIntent = new Intent("com.alratec.inc.canto.de.canario.timbrado.Audio192083.PlaylistManager.action.SAVE",
                null, this, Audio192083_PlaylistManager.class);
        playlistSaveIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.FILENAME",
                "Audio192083_playlist.json");
        Audio192083_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistSaveIntent);
    }


    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Shows play or pause, not both: pause only while playing and this playlist is the service's,
     * play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = (playing && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!showPause) {
                playButton.setVisibility(View.VISIBLE);
            }
            else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Set the shuffle icon color appropriately.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {

            switch (playlistMode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    // SHUFFLE keeps whatever drawable is set and only switches the tint to
                    // primaryColor.
                    indicatorShuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Set the repeat icon color appropriately.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (repeatMode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter replaces the first, so the icon ends up tinted
                    // with primaryColor in SRC_IN mode.
                    indicatorRepeat.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    // Toggles the current time text on each tick.
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            // timeBlinkVisible is flipped after each tick, so successive ticks alternate visible
            // and invisible.
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops only once the time view is known, and leaves it visible so a blink does not end with
     * the time hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One toast is reused, so a quick second toggle replaces the text instead of queueing another
     * toast.
     */
    private Toast toast = null;

    private void showToast(final String msg) {

        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(final String timeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(final String timeText) {
        if (Audio192083.this.currentTimeView == null) {
            Audio192083.this.currentTimeView = findViewById(R.id.time_current);
        }
        if (Audio192083.this.currentTimeView != null) {
            Audio192083.this.currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is stored even when the view is missing; it is saved with the instance state and
     * compared against the no-track text elsewhere.
     */
    private void setTrackTitle(final String status) {

        statusText = status;

        if (this.titleView == null) {
            this.titleView = findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(status);
        }
    }

    /**
     * Hands newPlaylist to the service while keeping its position. If the service holds a
     * different playlist, nothing changes. If it is the same playlist but another object, the
     * current index carries over: the service's index if its item is still the playing track, else
     * the playing item's position in newPlaylist, found by item and then by URI. Example: service
     * index 4 no longer holds the playing item, which sits at 7 in newPlaylist, so newPlaylist's
     * index becomes 7. The playback state is copied too.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isIdenticalTo((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private Playlist playlist;
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * The visibility the next blink tick applies.
     */
    private boolean timeBlinkVisible = false;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Used until applyColors derives colors from the theme.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * serviceBound means connected; serviceBinding means a bind was sent and its callback is still
     * pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private boolean cacheBound;
    private int autoPlayTrack = -1;

    /**
     * Created with no Looper argument on the thread that builds the activity, the main thread, so
     * showTrackInfo and onPrepareDialog can post UI work to it.
     */
    private final Handler handler = new Handler();


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
    }


    /**
     * On connect the service is taken from the binder and the UI redrawn. A non-empty service
     * playlist that matches this one replaces the local object so both share it; an empty or
     * missing one gets this playlist instead; a non-empty different one is left alone. Pending
     * autoplay then runs: autoPlayTrack first, else track 0 if playOnStart.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {

            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // A paused player on this playlist starts the time blink.
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumeRequested(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeRequested(false);
                }

                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnStart = false;
                }
                else if (playOnStart) {
                    playTrackAt(0);
                    playOnStart = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect the shared cache file is selected, this activity's cache file is merged into it,
     * and a CacheSyncTask then reconciles the records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {

            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio192083_cache.dat");

            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio192083.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            infoTask = null;
        }
    };


    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader infoTask;


    /**
     * Turns playlist manager results into the current playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.alratec.inc.canto.de.canario.timbrado.Audio192083.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced: false with no service,
                // true when the service has no playlist or the same one, false when it plays
                // another.
                boolean serviceUsesThisPlaylist = !(audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist svcPlaylist = Audio192083_PlaylistManager.getCurrentPlaylist();

                // The manager's playlist becomes the local one with modes from preferences, then
                // is synced to the service, shown in the list and saved back.
                if (svcPlaylist != null) {
                    playlist = svcPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();

                    savePlaylist();

                    if (serviceUsesThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            }
            else if ("com.alratec.inc.canto.de.canario.timbrado.Audio192083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.alratec.inc.canto.de.canario.timbrado.Audio192083.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED without the save; the spinner is hidden even
                // when no playlist came back.
                boolean serviceUsesThisPlaylist = !(audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist svcPlaylist = Audio192083_PlaylistManager.getCurrentPlaylist();

                if (svcPlaylist != null) {
                    playlist = svcPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();

                    if (serviceUsesThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshSpinner();
            }
            else if (!"com.alratec.inc.canto.de.canario.timbrado.Audio192083.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.alratec.inc.canto.de.canario.timbrado.Audio192083.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error hides the spinner; saving and loading errors change
                // nothing. valueOf throws if the status name is not a PlaylistStatus constant.
                String status = intent.getStringExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus psStatus = PlaylistStatus.valueOf(status);
                    switch (psStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (!"com.alratec.inc.canto.de.canario.timbrado.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.alratec.inc.canto.de.canario.timbrado.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies player broadcasts to the control bar, but only while this activity's playlist is the
     * one playing; all others are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.alratec.inc.canto.de.canario.timbrado.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.alratec.inc.canto.de.canario.timbrado.extra.STATE");
                intent.getIntExtra("com.alratec.inc.canto.de.canario.timbrado.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or unknown. Preparing shows the
                // pause button and zeroed progress, Stopped resets progress and clears a shown
                // title, Playing redraws fully, Paused shows play and blinks the time.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:

                        resetProgress();
                        updatePlayPauseButtons(false);

                        stopBlinking();

                        if (statusText != null &&
                                ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:

                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:

                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so they reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.alratec.inc.canto.de.canario.timbrado.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    final int progress = intent.getIntExtra("com.alratec.inc.canto.de.canario.timbrado.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(formatTime(progress));
                }
            }
            else if ("com.alratec.inc.canto.de.canario.timbrado.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String title = intent.getStringExtra("com.alratec.inc.canto.de.canario.timbrado.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track text; a real text arriving while the player is
                // stopped and a title is shown blanks the title instead.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null &&
                         audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                         statusText != null &&
                         ! statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }

                setTrackTitle(title);
            }
            else if (!"com.alratec.inc.canto.de.canario.timbrado.broadcast.TRACK_CHANGED".equals(action)
                    && "com.alratec.inc.canto.de.canario.timbrado.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; a missing message leaves the title as it
                // is.
                final String error = intent.getStringExtra("com.alratec.inc.canto.de.canario.timbrado.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }
}
