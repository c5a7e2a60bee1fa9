/*
 * Drives an audio playlist screen. It builds or loads a playlist, lists it in a RecyclerView,
 * controls playback through a bound AudioService, and uses a bound AudioCacheService to keep track
 * of downloaded copies. onStart binds both services and registers three local broadcast receivers;
 * onStop saves an expandable playlist, cancels the cache sync task, unbinds and unregisters, so
 * the two callbacks must stay paired. A plain playlist is built straight from resource arrays,
 * while an expandable one goes through Audio192080_PlaylistManager LOAD and EXPAND intents whose
 * results come back to PlaylistManagerReceiver. The player bar follows the service's broadcasts
 * only while the service holds a playlist matching this one, and per-row context menus lead to
 * ringtone setting with permission steps, sharing, track info dialogs and cache downloads.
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
 * Acts as its own click listener for the bar buttons and, through PlaylistAdapter's two
 * interfaces, as the row click and row context menu handler, which is why refreshTrackList passes
 * this three times when it builds the adapter.
 */
public class Audio192080 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuBuilder
{
    /**
     * Feature switches that are checked twice: once when the row context menu is built and again
     * when an entry is chosen. All of them start true and no code in this class assigns them
     * again, so every entry they guard is offered.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    private static boolean enabled = true;

    /**
     * Static, so every instance of this screen shares one helper; isParentReachable asks it
     * whether a parent screen can be reached under the "material" key.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from a string array resource, so which screens count as
        // parents is configured in resources rather than in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio192080_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected void setContentView()
    {
        // The layout must provide a view with id recycler, because onCreate calls setHasFixedSize
        // on it without checking for null, and may provide the music_controls stub, the time and
        // title texts and the seekbar.
        setContentView(R.layout.audio_main);
    }


    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }


    /**
     * Obtained in onCreate and used for registering and unregistering all three receivers;
     * LocalBroadcastManager only delivers broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Non-null exactly while registered: onStart creates and registers it and onStop unregisters
     * and clears it, so a second onStart without an onStop does not register a duplicate receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set from bindService's return value in onStart and again when the connection arrives; onStop
     * unbinds the cache connection only when it is true.
     */
    private boolean cacheServiceBound;
    /**
     * Started when the cache service connects and cancelled in onStop, because its background loop
     * reads fields of this activity and the service objects.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The palette swatch color last applied to the control bar background; it stays at 0 until
     * onToolbarSwatchReady receives a swatch other than -1.
     */
    private int toolbarSwatchColor;

    /**
     * Root of the inflated track info dialog content. It is kept here because onPrepareDialog
     * fills its child views and onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;
    /**
     * Text shown in the track info dialog (dialog 2), filled by applyTrackInfo and written to the
     * saved state, so the dialog can be rebuilt with the same contents and scroll offset after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched while the progress dialog (dialog 3) is up. A non-null
     * value after recreation means the fetch was still in progress, and onCreate then treats the
     * info view as visible.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by fetchTrackInfo once the result arrives.
     */
    MetadataTask trackInfoTask;
    /**
     * Compared by isNewInfoUrl to decide whether a stream's metadata must be fetched again;
     * volatile, so a write from any thread is seen by the next read on any other.
     */
    volatile String lastInfoUrl;

    /**
     * Set from Playlist.isExpandable for the track resources. It chooses between building the list
     * from resources at once and the manager's load, expand and save path, and it also gates
     * saving in onStop and the status check in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is started once both the playlist and the service are ready. Each path
     * that acts on it clears it, so it fires at most once.
     */
    private boolean playOnConnect;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in every onPause.
     */
    private boolean configRetained;

    /**
     * The list view that shows the playlist; it is looked up in onCreate and used without null
     * checks wherever the adapter is read.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action exists only after onCreateOptionsMenu runs. A refresh started earlier is
     * recorded in refreshPending, and onCreateOptionsMenu replays it once the item exists.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshPending;

    /**
     * Whether the refresh action belongs in the options menu at all; it becomes true together with
     * playlistExpandable.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be open; it is saved across recreation and
     * cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;

    /**
     * The list this screen shows. It can be replaced by the service's own instance or by the
     * manager's loaded copy, so code should read the field again rather than keep an older
     * reference.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Views cached lazily by the setters at the end of the class; onStop clears trackTitleView and
     * seekBar so that they are looked up again after the activity restarts.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet resolved. onCreate fills it once through AppNameHelper, and it supplies the
     * app name for the fallback share text.
     */
    int appNameId = -1;

    /**
     * Remember a ringtone request across the permission dialog and the system settings screen.
     * Both values are -1 when nothing is pending. The type is this class's menu code, 1 ringtone,
     * 2 notification, 3 alarm, not a RingtoneManager constant.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * The last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether a service title or an empty title should replace it.
     */
    private String statusText;
    /**
     * One Toast reused by showStatusToast for every status message.
     */
    private Toast toast = null;

    /**
     * Both start as white with alpha 0xDF in Android's ARGB layout; applyToolbarTheme replaces
     * them with colors taken from the theme or from a swatch. selectedColor tints active controls
     * and unselectedColor tints the shuffle and repeat icons when those modes are off.
     */
    private int selectedColor = 0xDFFFFFFF;
    private int unselectedColor = 0xDFFFFFFF;

    /**
     * True from the bind request until onStop. Together with serviceBound it keeps onStart from
     * binding twice, and it lets onStop unbind even if the connection callback never arrived.
     */
    private boolean serviceBinding = false;

    /**
     * Null until the audio service connects and set to null again in onDestroy, so most uses test
     * it first.
     */
    private AudioService audioService;

    /**
     * True only between the audio connection callback and its disconnect or onStop.
     */
    private boolean serviceBound = false;

    /**
     * Set when the cache service connects. The menu handlers fall back to sending start intents to
     * AudioCacheService whenever it is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * Created while the activity is constructed on the main thread, so every runnable posted
     * through it runs on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * On connect it selects the shared cache file, merges this screen's own cache file into it,
     * and only then starts a CacheSyncTask, so the sync runs against the merged cache.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio192080_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio192080.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Marks the cache service unbound so that onStop does not call unbindService for this
            // connection.
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };


    /**
     * On connect it refreshes the bar, starts the pause blink if this playlist is paused, and then
     * reconciles playlists. If the service already holds a non-empty list that isSamePlaylist
     * matches, the activity adopts that instance; if the service list is null or empty, the
     * service is given this one; a non-empty but different list stays in the service. Finally a
     * pending autoPlayTrack or playOnConnect starts playback.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            refreshPlayerUi();

            if (audioService != null)
            {
                if (isCurrentPlaylistPlaying())
                {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startTimeBlink();
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // After this assignment the activity and the service work on one Playlist
                        // object, so index and order changes made by either side show up in both.
                        playlist = servicePlaylist;
                        // Start position and resume request are reset so the next play command
                        // from this screen begins at the start of the track.
                        audioService.startPosition = 0;
                        audioService.setResumeRequested(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeRequested(false);
                }

                // autoPlayTrack comes from the launching intent and is cleared after use, so a
                // later reconnect does not start the track again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnConnect = false;
                }
                else
                {
                    if (playOnConnect)
                    {
                        playTrack(0);
                        playOnConnect = false;
                    }
                }
            }

            // Redraws the shuffle and repeat icons from the stored modes once the service is
            // known.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // serviceBinding is left set, so onStop still calls unbindService for this connection.
            serviceBound = false;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkHelper blinkTimer = new BlinkHelper(new Runnable()
    {
        // Starts false, so the first tick hides the time text. stopTimeBlink forces it visible
        // again.
        private boolean isVisible = false;

        // Each tick flips the time text between visible and invisible, while BlinkHelper decides
        // the timing. The null check covers ticks that arrive before setCurrentTimeText has looked
        // the view up.
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (isVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                isVisible = !isVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. It sets the seek bar progress and the
     * current time, then posts itself again on the seek bar only if the service is still playing,
     * so the loop ends by itself on pause or stop.
     */
    private Runnable positionUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // seekBar is set to null in onStop, which ends the polling loop on its next tick.
            if (seekBar == null || audioService == null)
            {
                return;
            }

            final int position = audioService.getCurrentPosition();
            // A position of -1 from the service shows the time as 0:00 instead of a formatted
            // position.
            if (position != -1)
            {
                seekBar.setProgress(position);

                // Since we already fetched the position, update the time, too.
                setCurrentTimeText(TimeFormatter.format(position));
            }
            else
            {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying())
            {
                // Posted on the seek bar itself, so the callback runs on the UI thread that owns
                // that view.
                seekBar.postDelayed(positionUpdater, 1000);
            }
        }
    };

    /**
     * Index of a track to start, taken from the launching intent's AutoPlayTrack extra; -1 means
     * none. It is consumed by the audio connection or by refreshTrackList, whichever first has
     * both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Inflates the control bar, wires the buttons, restores saved UI state and then picks the
     * playlist path. If the manager is already loading, it only restores flags and, when an
     * expansion is running, starts the refresh spinner. Otherwise an expandable list is loaded
     * from its JSON file and a plain list is built from resources and shown right away.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio192080_activity_title);

        // The stub is replaced by the music_controls layout. setInflatedId(NO_ID) lets the
        // inflated root keep the id from its own layout, which onToolbarSwatchReady later looks up
        // as a LinearLayout.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if they are not already cached. Play and pause are kept in
        // fields because updatePlayPauseButtons switches their visibility.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button;

        button = findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);

        button = findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);

        button = findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        // Not null-checked, so the layout must provide R.id.recycler.
        recyclerView = findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not change its own size, so it can skip a
        // full relayout when rows are updated.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        if (appNameId == -1)
        {
            appNameId = AppNameHelper.getAppNameId(this);
        }


        // Becomes true when the info dialog was open or a fetch was pending, which selects a max
        // age of 0 instead of 24 hours for the file load below.
        boolean isTrackInfoVisible = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            isTrackInfoVisible = showingTrackInfo;
            // Restored under the same key that onSaveInstanceState writes it with.
            lastInfoUrl = savedInstanceState.getString("LastBad7Html");
            // A pending item means a metadata fetch was running when the activity was recreated,
            // so the info view counts as visible.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                isTrackInfoVisible = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // Restore the last known status.
                setTrackTitle(statusText);
            }

            // Restored flags. refreshPending replays the spinner once the menu exists, and
            // refreshNeeded and playlistExpandable keep the menu and the save path consistent
            // while the manager is busy and they are not recomputed.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent, which means no track is started automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        playOnConnect = false;

        // While the manager is busy loading, a load or expansion started earlier is still running,
        // so no new one is started here.
        if (!Audio192080_PlaylistManager.isBusyLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio192080_track_types, R.array.Audio192080_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // 0 when the info view is showing, otherwise 86400000 ms, that is 24 hours; the
                // value is passed to the manager as its MAX_AGE_MILLISECS extra.
                long maxAge = (isTrackInfoVisible ? 0L : 86400000L);
                loadPlaylistFromFile(maxAge);
            }
            else
            {
                // Non-expandable tracks: the list comes straight from the four parallel resource
                // arrays, with shuffle and repeat restored from preferences, and it is shown at
                // once. The id string is the same one expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio192080/playlist_665582_633959_192080";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Audio192080_track_files,
                        R.array.Audio192080_track_titles,
                        R.array.Audio192080_track_descriptions,
                        R.array.Audio192080_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshTrackList();
            }

        }
        else
        {
            // Only on a fresh start are these flags computed; after recreation the saved values
            // are kept.
            if (savedInstanceState == null)
            {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                                                                                R.array.Audio192080_track_types,
                                                                                R.array.Audio192080_track_files);
            }

            // An expansion that is already running gets the spinner; PLAYLIST_EXPANDED or an
            // ERROR_EXPANDING status from the manager ends it.
            if (Audio192080_PlaylistManager.isExpanding(this))
            {
                beginRefresh();
            }
        }

        // Makes the hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            lastDisplayRotation = display.getRotation();
        }

        // -1 means no swatch, so the colors come from the toolbar theme.
        applyToolbarTheme(-1);
    }


    /**
     * Computes selectedColor and then unselectedColor, and tints the bar's controls with them.
     * With -1 the selected color is the foreground color for the toolbar theme's primary color,
     * left unchanged when the theme attribute is 0; any other argument is used directly.
     * unselectedColor is a contrast color against that primary, or equals selectedColor when there
     * is no toolbar theme.
     */
    private void applyToolbarTheme(int swatchColor)
    {
        if (swatchColor == -1)
        {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                selectedColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemePrimaryColor(this, toolbarTheme));
            }
        }
        else
        {
            selectedColor = swatchColor;
        }

        // Defaults to the selected color, so with no toolbar theme the shuffle and repeat icons
        // look the same whether their modes are on or off.
        unselectedColor = selectedColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            unselectedColor = ThemeUtils.getContrastColor(ThemeUtils.getThemePrimaryColor(this, toolbarTheme), selectedColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = findViewById(R.id.pause);
        if (pauseImageView != null)
        {
            pauseImageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(selectedColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(selectedColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat get the unselected tint here; updateShuffleIcon and updateRepeatIcon
        // retint them from the current modes when they run.
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(selectedColor);
        }
    }


    /**
     * A swatch of -1 means none was found and the bar background is left unchanged. The second
     * argument is what goes to applyToolbarTheme, so any value other than -1 becomes the selected
     * tint directly.
     */
    @Override
    protected void onToolbarSwatchReady(int paletteSwatchColor, int toolbarTheme)
    {
        if (paletteSwatchColor != -1)
        {
            toolbarSwatchColor = paletteSwatchColor;

            LinearLayout musicControlsContainer = findViewById(R.id.music_controls);
            if (musicControlsContainer != null)
            {
                musicControlsContainer.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarTheme(toolbarTheme);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds both services once per start, guarded by serviceBound and serviceBinding, registers
     * the three receivers if they are not already registered, and refreshes the bar from whatever
     * state is known. The audio bind intent carries the START action and player type 0, and
     * BIND_AUTO_CREATE creates the service if it is not running.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            Intent intent;
            serviceBinding = true;

            intent = new Intent("com.alratec.inc.canto.de.canario.timbrado.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            // cacheServiceBound records whether the bind request was accepted, so onStop only
            // unbinds a connection that really exists.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // Player broadcasts: state, now-playing text, position, track change and error. All
            // arrive through LocalBroadcastManager, so only senders in this process reach the
            // receiver.
            IntentFilter filter = new IntentFilter("com.alratec.inc.canto.de.canario.timbrado.broadcast.STATE_CHANGED");
            filter.addAction("com.alratec.inc.canto.de.canario.timbrado.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.alratec.inc.canto.de.canario.timbrado.broadcast.POSITION_CHANGED");
            filter.addAction("com.alratec.inc.canto.de.canario.timbrado.broadcast.TRACK_CHANGED");
            filter.addAction("com.alratec.inc.canto.de.canario.timbrado.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.alratec.inc.canto.de.canario.timbrado.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.alratec.inc.canto.de.canario.timbrado.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            // Each action name includes Audio192080, so manager broadcasts for other playlist
            // screens do not reach this receiver.
            IntentFilter filter = new IntentFilter("com.alratec.inc.canto.de.canario.timbrado.Audio192080.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.alratec.inc.canto.de.canario.timbrado.Audio192080.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.alratec.inc.canto.de.canario.timbrado.Audio192080.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.alratec.inc.canto.de.canario.timbrado.Audio192080.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.alratec.inc.canto.de.canario.timbrado.Audio192080.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // If the service is not yet connected this shows the idle state; the connection callback
        // refreshes the bar again once it is.
        refreshPlayerUi();
    }


    /**
     * Coming back from stopped with an expandable list, the manager's status decides the next
     * step: EXPANDED starts a new expansion and SAVED reloads the file with a 24 hour max age. Any
     * other status leaves the current list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.resumeAds();

            PlaylistStatus status = Audio192080_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }

            else if (status == PlaylistStatus.SAVED)
            {
                long maxAge = 86400000L;
                loadPlaylistFromFile(maxAge);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Moves the playlist's current index, then, if the adapter has a row at that index, hands the
     * playlist to the service and sends its play action with the index. When the adapter has no
     * item it returns without playing, although the current index has already moved.
     */
    private void playTrack(int index)
    {
        Intent intent;

        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);
        if (item == null)
        {
            return;
        }

        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeRequested(false);

            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropped so the next setTrackTitle looks the title view up again.
            trackTitleView = null;

            // The service object exists but the bound flag is false, so the same intent is used to
            // bind again and the bar refresh waits for the connection callback.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlayerUi();
        }
    }

    /**
     * A named preferences file, unlike getPreferences, is shared by any code that opens the same
     * name, so these modes are not limited to this activity's own preferences.
     */
    private SharedPreferences getModePreferences()
    {
        return getSharedPreferences("com.alratec.inc.canto.de.canario.timbrado.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, to this playlist, to the icon and to preferences, in that
     * order; commit writes synchronously. A non-empty statusText is shown as a toast, and the
     * options menu passes null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences pref = getModePreferences();
        if (pref != null)
        {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0)
        {
            showStatusToast(statusText);
        }
    }

    /**
     * Sets the mode on both this playlist and the service's playlist, shuffling each when shuffle
     * turns on, and then updates the icon and stores the mode. Turning shuffle off does not
     * reorder either list here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusText)
    {

        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // When the service shares our playlist instance, sharesShuffleOrder holds and the list is
                // not shuffled a second time. A separate service list is shuffled only if its
                // order differs from ours.
                boolean shuffleService = (playlist != null ? !servicePlaylist.sharesShuffleOrder(playlist) : true);
                if (shuffleService)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences pref = getModePreferences();
        if (pref != null)
        {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0)
        {
            showStatusToast(statusText);
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as the default. The stored text must name a RepeatMode constant,
     * since valueOf throws IllegalArgumentException for any other name. The fallbacks to the
     * playlist, the service and OFF apply only when no value was read.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences pref = getModePreferences();
        if (pref != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as the default; the stored
     * text must name a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences pref = getModePreferences();
        if (pref != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when there is none such as with an empty list, so
     * refreshTrackList can scroll back to it. It also stores the playlist's playback state name
     * and current index. getPreferences uses a file private to this activity class.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null)
            {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saved on every pause so the scroll position survives both rotation and leaving the
        // screen.
        savePlaybackState();

        configRetained = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart. It saves an expandable list unless a save is already running, cancels the
     * cache sync, unbinds both services, unregisters all three receivers, drops views that the
     * next refresh finds again, and collapses the refresh spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Audio192080_PlaylistManager.isBusySaving(this))
            {
                savePlaylist();
            }
        }


        if (cacheSyncTask != null)
        {
            // cancel(true) interrupts the worker, and the loops in doInBackground also test
            // isCancelled on every step.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding while only serviceBinding is set covers a bind request whose connection never
        // arrived.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        endRefresh();
    }

    /**
     * Cancels any metadata fetch and drops the pending item before the activity goes away;
     * audioService is cleared because its connection was already unbound in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained for a configuration change; onPause sets the
        // flag back to false.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes everything onCreate reads back, under the same keys. The info scroll offset is read
     * from the live dialog view only while the info dialog is showing; in any other case the key
     * is not written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastInfoUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private int lastDisplayRotation = -1;

    /**
     * Gives the manager a playlist built without resources that carries the id, the modes and the
     * owner class, along with the resource ids of the four track arrays and the JSON file name,
     * and asks it to expand and then save. The result comes back as PLAYLIST_EXPANDED or as an
     * ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.alratec.inc.canto.de.canario.timbrado.Audio192080.PlaylistManager.action.EXPAND", null,
                                            getApplicationContext(), Audio192080_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio192080/playlist_665582_633959_192080";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // The manager takes the playlist through its static current playlist rather than through
        // the intent, so it is set before startService.
        Audio192080_PlaylistManager.setCurrentPlaylist(builder.build());


        intent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.FILES_RES_ID", R.array.Audio192080_track_files);
        intent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio192080_track_titles);
        intent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio192080_track_descriptions);
        intent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio192080_track_types);

        intent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.FILENAME", "Audio192080_playlist.json");
        intent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // PlaylistManagerReceiver will handle when refresh mode ends
        beginRefresh();
    }

    /**
     * Creates the adapter on the first call and afterwards swaps in the current playlist, then
     * scrolls to the row saved by savePlaybackState. With the service known, a pending
     * autoPlayTrack, or playOnConnect for track 0, starts only when the service is stopped, or
     * paused on a different list. When neither is pending it returns without clearing
     * playOnConnect.
     */
    private void refreshTrackList()
    {
        if (recyclerView == null)
        {
            return;
        }

        PlaylistAdapter adapter;

        if (recyclerView.getAdapter() == null)
        {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio192080);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null)
        {
            int listIndex = pref.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null)
        {
            boolean sameList;

            if (audioService != null)
            {
                if (autoPlayTrack >= 0)
                {
                    // For example, if the service is paused on this same list, sameList is true
                    // and the condition fails, so playback is left where the user paused it.
                    sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                    if ((audioService.isStopped() || (audioService.isPaused() && !sameList)))
                    {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                }
                else
                {
                    if (!playOnConnect)
                    {
                        return;
                    }

                    sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                    if ((audioService.isStopped() || (audioService.isPaused() && !sameList)))
                    {
                        playTrack(0);
                    }
                }

                playOnConnect = false;
            }
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }


    private boolean isCurrentPlaylistPlaying()
    {
        // Determine if the service is currently playing our playlist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }


    /**
     * Builds the menu for one row. Each entry uses the row position as its item id and a group
     * number that onContextItemSelected switches on: 1 ringtone, 2 notification, 3 alarm, 4 share,
     * 6 info, 11 download and play, 12 download, 13 cancel download, 14 or 15 play, 16 pause, 17
     * stop, 18 restart, 19 delete download.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // An invalid position yields an empty menu, which has no header and no entries.
        if (playlist == null || playlist.isValidIndex(position) == false)
        {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null)
        {
            menu.setHeaderTitle(item.title);

            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled)
        {
            // The ringtone entry appears only on devices that report a telephony radio.
            if (hasPhoneService())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }

        if (notificationEnabled)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

        // Groups 11-19 are offered under the conditions their handlers check.
        if (item != null)
        {
            // Download entries are offered only for audio tracks that are not streams.
            if (item.isAudioTrack() && !item.type.isStream())
            {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            if (audioCacheService != null)
            {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            // Files use group 14 and streams 15; both reach the same play handler.
            menu.add(item.type.isStream() ? 15 : 14, position, 0, R.string.audio_context_menu_play);
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
        // Pause and stop appear only for the row at the current index of the list the service is
        // playing.
        boolean isCurrentTrack = isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position);
        if (isCurrentTrack)
        {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // Restart is also offered for other rows once both services are bound, because for those
        // rows it resets only the cached progress.
        if (isCurrentTrack || (audioService != null && audioCacheService != null))
        {
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        }
    }

    /**
     * The item id is the row position set when the menu was built, and -1 goes straight to the
     * superclass. Every listed group returns true even when its guard skipped the action, and
     * unknown groups fall through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            case 1: // Ringtone
                {
                    if (ringtoneEnabled)
                    {
                        // From Android 6.0 on the app also needs the write settings grant. Without
                        // it the user is sent to the system settings screen first, and
                        // onActivityResult continues from there.
                        if (canWriteSettings())
                        {
                            requestRingtoneAccess(1, id);
                        }
                        else
                        {
                            requestWriteSettingsAccess(1, id);
                        }
                    }
                }
                break;

            case 2: // Notification sound
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtoneAccess(2, id);
                        }
                        else
                        {
                            requestWriteSettingsAccess(2, id);
                        }
                    }

                    break;
                }

            case 3: // Alarm Sound
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtoneAccess(3, id);
                        }
                        else
                        {
                            requestWriteSettingsAccess(3, id);
                        }
                    }

                    break;
                }

            case 4: // Share
                {
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;

                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(id);
                            if (selectedItem != null)
                            {
                                String text = describeTrack(selectedItem);
                                // describeTrack returns an empty string only for an item with
                                // neither a title nor a uri; the app name text is used for that
                                // case.
                                if (text.length() == 0)
                                {
                                    text = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }

                    break;
                }

            case 6: // Track info
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null)
                        {
                            selectedItem.type.isStream();

                            // Dialog 3's onPrepareDialog reads pendingTrackItem and starts the
                            // metadata fetch for it.
                            pendingTrackItem = selectedItem;

                            showDialog(3);
                        }
                    }

                    break;
                }

            case 14:
            case 15:
                playTrack(id);

                getEventName();
                getActivityTitleForAnalytics();

                break;

            case 16: // Pause
            {
                if (audioService != null && playlist != null)
                {
                    // Checked again at selection time because the service may have moved to
                    // another track since the menu was built.
                    boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
                    if (isCurrentTrack)
                    {
                        audioService.startPosition = 0;
                        audioService.setResumeRequested(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            }

            case 17: // Stop
            {
                if (audioService != null && playlist != null)
                {
                    boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
                    if (isCurrentTrack)
                    {
                        audioService.startPosition = 0;
                        audioService.setResumeRequested(false);

                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            }

            // For the current track it seeks the player to 0 and clears the cached progress; for
            // any other row only the cached progress is cleared. The rows are then redrawn so that
            // progress marks update.
            case 18: // Restart from Beginning
            {
                if (audioService != null && playlist != null)
                {
                    boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
                    boolean progressReset = false;
                    if (isCurrentTrack)
                    {
                        audioService.startPosition = 0;
                        audioService.setResumeRequested(false);

                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            // The cache keeps progress by the playlist's item key, so the key is
                            // looked up from the row id.
                            audioCacheService.setProgress(playlist.getItemKey(id), 0);
                        }

                        progressReset = true;
                    }
                    else
                    {
                        // Not the current track, so only the cached progress is reset.
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getItemKey(id), 0);

                            progressReset = true;
                        }
                    }

                    if (progressReset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Builds a play intent for this track carrying the playlist id and the manager prefix,
            // attaches a pending intent that reloads the saved playlist JSON, and wraps the play
            // intent in a PendingIntent that goes to the cache service as its autoplay intent.
            // When the cache service is not bound, the same pending intent goes in a DOWNLOAD
            // start intent with AUTOPLAY true.
            case 11: // Download and play
            {
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null && selectedItem.isAudioTrack())
                    {
                        if (!selectedItem.type.isStream())
                        {
                            // A fresh request code keeps PendingIntent.getService from reusing an
                            // existing pending intent for an equal play intent; with flags 0 a
                            // reused one would keep its old extras, such as another track index.
                            int requestCode = IdGenerator.nextId();

                            String title = selectedItem.title;

                            Intent playIntent = new Intent("com.alratec.inc.canto.de.canario.timbrado.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.PLAYER_TYPE", 0);
                            if (playlist != null)
                            {
                                playIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.PLAYLIST_ID", playlist.id);
                            }

                            playIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.PLAYLIST_MANAGER_PREFIX", Audio192080_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio192080_PlaylistManager.createLoadIntent(this, "Audio192080_playlist.json");

                            PendingIntent playlistIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
                            playIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.PLAYLIST_LOAD_INTENT", playlistIntent);


                            PendingIntent afterCompletion = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (afterCompletion != null)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.startDownload(selectedItem.uri, false, true, afterCompletion);
                                }
                                else
                                {
                                    Intent serviceIntent = new Intent("com.alratec.inc.canto.de.canario.timbrado.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.FROM_URI", selectedItem.uri);
                                    serviceIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.AUTOPLAY_INTENT", afterCompletion);

                                    startService(serviceIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }

                break;
            }

            // Same checks as download-and-play, but without an autoplay intent; an unbound cache
            // service gets a DOWNLOAD start intent with AUTOPLAY false.
            case 12: // Download (cache it, but don't play it)
            {
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(id);

                    if (selectedItem != null && selectedItem.isAudioTrack())
                    {
                        if (!selectedItem.type.isStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(selectedItem.uri);
                            }
                            else
                            {
                                Intent serviceIntent = new Intent("com.alratec.inc.canto.de.canario.timbrado.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.FROM_URI", selectedItem.uri);
                                serviceIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.AUTOPLAY", false);

                                startService(serviceIntent);
                            }
                        }
                    }
                }

                break;
            }

            case 13: // Cancel Download
            {
                // Cancelling needs the bound service; there is no start intent fallback for it.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem selectedItem = playlist.getItem(id);

                    if (selectedItem != null)
                    {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }

                break;
            }

            case 19: // Delete from Cache
            {
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(id);

                    if (selectedItem != null)
                    {
                        // When the cache service is not bound, the DELETE action is sent as a
                        // start intent instead.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCache(selectedItem.uri);
                        }
                        else
                        {
                            Intent serviceIntent = new Intent("com.alratec.inc.canto.de.canario.timbrado.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.FROM_URI", selectedItem.uri);

                            startService(serviceIntent);
                        }
                    }
                }

                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Stores the request first. Without storage permission it either shows a rationale whose OK
     * asks for it or asks directly, using the ringtone type 1 to 3 as request code so
     * onRequestPermissionsResult can tell them apart. With permission it maps 1, 2 and 3 to
     * RingtoneManager's ringtone, notification and alarm types and clears the pending state.
     */
    private void requestRingtoneAccess(int ringtoneType, int position)
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Reads pendingRingtoneType rather than the argument because this
                                // listener runs later, after the user taps OK.
                                ActivityCompat.requestPermissions(Audio192080.this,
                                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                    pendingRingtoneType);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                // Any answer other than OK drops the pending request.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionRationale(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
        else
        {
            // Permission has already been granted
            switch (ringtoneType)
            {
                case 1:
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; back or
     * a touch outside the dialog goes to the cancel listener instead.
     */
    private void showPermissionRationale(String rationale,
                                         DialogInterface.OnClickListener clickListener,
                                         DialogInterface.OnCancelListener cancelListener)
    {
        Dialog alertDialog = new android.support.v7.app.AlertDialog.Builder(this)
                                        .setMessage(rationale)
                                        .setPositiveButton(android.R.string.ok, clickListener)
                                        .setNegativeButton(android.R.string.cancel, clickListener)
                                        .setOnCancelListener(cancelListener)
                                        .create();
        alertDialog.show();
    }

    /**
     * Request codes 1, 2 and 3 match the ringtone types used when asking. An empty result array,
     * which Android delivers when a request is interrupted, counts as a denial. The pending state
     * is cleared for every request code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains the need, and on OK opens the system write-settings screen for this package with
     * request code 50. onActivityResult then checks the grant again and continues to
     * requestRingtoneAccess with the stored type and index.
     */
    private void requestWriteSettingsAccess(int ringtoneType, int trackIndex)
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.alratec.inc.canto.de.canario.timbrado"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionRationale(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Before Android 6.0 (API 23) there is no separate write-settings grant, so true is returned
     * on older versions.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? Settings.System.canWrite(this)
                    : true);
    }

    /**
     * Called with the fetched metadata. It clears the task and the pending item at once, then on
     * the UI thread removes the progress dialog, fills the info fields, resets the scroll offset
     * and shows the info dialog. Posting through handler makes it usable from any thread.
     */
    void fetchTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    applyTrackInfo(item, shoutcastInfo);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewInfoUrl(item.uri);
                }
            });
        }
    }

    /**
     * With real Shoutcast info, the stream's song title is appended after a blank line and a
     * five-line status block is built; otherwise the title is the item's and the block is empty,
     * so the dialog hides that section. Example: title "Radio X" and song "Tune" give "Radio X",
     * an empty line, then "Tune". Artist, album and year are set blank here.
     */
    private void applyTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo)
    {
        // Compares against ShoutcastInfo.empty() by reference, not with equals.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
        {
            final String newline = System.getProperty("line.separator");

            if (shoutcastInfo.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + newline + newline + shoutcastInfo.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            // A non-zero status reads as online; the listener counts and the bitrate are formatted
            // into their string resources, one per line.
            trackInfoShoutcast =
                    getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True for a non-null url that differs from lastInfoUrl; for example "a" with lastInfoUrl "b"
     * gives true, and a null url always gives false.
     */
    private boolean isNewInfoUrl(String url)
    {
        return url != null && !url.equals(lastInfoUrl);
    }

    /**
     * Dialog 2 is the track info view and dialog 3 the indeterminate progress dialog shown while
     * fetching. The managed dialog API creates each once and calls onPrepareDialog on every show,
     * and removeDialog discards the cached one. Closing the info dialog by OK or cancel clears
     * showingTrackInfo so it is not saved as open.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case 2:
            {
                // Kept in a field because onPrepareDialog fills its child views and
                // onSaveInstanceState reads its scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                    showingTrackInfo = false;
                                }
                            })
                            .create();

                break;
            }

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the spinner stops the fetch and removes the dialog, so the next
                // showDialog(3) builds a new one and starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackItem = null;

                            removeDialog(3);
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

    /**
     * For dialog 2, each of the five sections shows its heading, divider and text when the text is
     * non-empty and hides all three otherwise; the title falls back to track_has_no_title. For
     * dialog 3 the fetch starts here, chosen by item type. With no item pending, the spinner is
     * removed on a later pass of the message loop.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
            {
                if (!showingTrackInfo || trackInfoView == null)
                {
                    break;
                }

                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        textView.setText(trackInfoTitle);
                    }
                    else
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null)
                    {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null)
                    {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null)
                    {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null)
                    {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null)
                    {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null)
                    {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null)
                    {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null)
                    {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null)
                    {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after layout, when the scroll view knows
                            // its content height; scrolling before that would be clamped to zero.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null)
                    {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                break;
            }

            case 3:
            {
                final AudioItem item = pendingTrackItem;

                if (item != null)
                {
                    // Streams fetch Shoutcast metadata only for a url that differs from
                    // lastInfoUrl; a repeat request shows the basic info instead.
                    if (item.type.isStream())
                    {
                        if (isNewInfoUrl(item.uri))
                        {
                            pendingTrackItem = item;

                            MetadataFetchTask task = new MetadataFetchTask(new Audio192080_MetadataListener(this, item));

                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                        else
                        {
                            handler.post(new Audio192080_BasicTrackInfo(this, item));
                        }
                    }
                    else
                    {
                        pendingTrackItem = item;

                        TrackInfoListener listener = new Audio192080_TrackInfoListener(this, item);

                        if (item.isAsset())
                        {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            trackInfoTask = task;

                            try
                            {
                                String assetName = item.uri;
                                // Assets inside a playlist folder are opened as folder/name; for
                                // example folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
                                if (playlist.folder != null && !"".equals(playlist.folder))
                                {
                                    assetName = playlist.folder + "/" + assetName;
                                }
                                AssetFileDescriptor assetDescriptor = getAssets().openFd(assetName);
                                task.execute(assetDescriptor);
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Audio192080_BasicTrackInfo(this, item));
                                }

                                break;
                            }
                        }
                        else
                        {
                            // Non-asset files are read by uri with the same listener that asset
                            // tracks use.
                            FileMetadataTask task = new FileMetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }

                break;
            }
        }
    }

    /**
     * Request 50 is the write-settings screen. The grant is read back with canWriteSettings
     * instead of resultCode. If it is granted and a request is still pending, the flow moves on to
     * the storage permission step; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                {
                    requestRingtoneAccess(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A device without a telephony radio reports PHONE_TYPE_NONE; if the telephony service is
     * unavailable the answer defaults to true.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            return (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return true;
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not a stream, and for the ringtone type that a phone radio exists;
     * each failure shows its own toast. On success SetRingtoneService gets the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setRingtoneFromTrack(int trackIndex, int type)
    {
        String storageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(storageState))
        {
            if (playlist != null)
            {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null)
                {
                    if (item.type.isStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, getString(R.string.unable_to_set_ringtone_on_wifi), Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(setRingtoneIntent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types and throws IllegalArgumentException for
     * anything else, so callers must pass a RingtoneManager constant, not the 1 to 3 menu codes.
     */
    private String getRingtoneLabel(int ringtoneType)
    {
        String ringtoneLabel = "";

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneLabel = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                ringtoneLabel = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneLabel = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringtoneLabel;
    }

    /**
     * Builds "title (artist, album, year) uri" and leaves out missing parts. Example: "Song",
     * artist "A", year "1999", uri "x.mp3" gives "Song (A, 1999) x.mp3". With no title only the
     * uri is used. A found text is wrapped in listening_to; with none the result is empty.
     */
    private String describeTrack(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Commas go only between the parts that are present: artist and year give "(A,
                // 1999)", and album alone gives "(B)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";

                    if (hasArtist)
                    {
                        title += artist;

                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }

                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            title += album;

                            if (hasYear)
                            {
                                title += ", " + year;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                title += year;
                            }
                        }
                    }

                    title += ")";
                }

                if (item.hasUri())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }

                    title += item.uri;
                }

                text = title;
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }

        if (text.length() > 0)
        {
            text = getString(R.string.listening_to, text);
        }
        return text;
    }

    /**
     * Play hands the service this playlist and its current index, or 0 without a list. Prev and
     * next go to the service only while it plays this list; otherwise they just move this list's
     * current index and redraw the rows, and nothing starts playing. Shuffle toggles, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();

        if (id == R.id.play)
        {
            Intent intent;

            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.alratec.inc.canto.de.canario.timbrado.extra.PLAYER_TYPE", 0);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, Audio192080.this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, Audio192080.this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            if (isCurrentPlaylistPlaying())
            {
                startService(new Intent(audioService.getPreviousAction(), null, Audio192080.this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isCurrentPlaylistPlaying())
            {
                startService(new Intent(audioService.getNextAction(), null, Audio192080.this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                // MANUAL tells the playlist that the advance came from the user rather than from a
                // finished track.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Each tap moves one step through the cycle, so three taps bring the mode back to
            // where it started.
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Share is forced into the toolbar when it is enabled and removed otherwise. The refresh item
     * is kept only when refreshNeeded is true, and a refresh that began before the menu existed
     * starts its spinner now. The menu is finished by the superclass's three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshPending)
            {
                beginRefresh();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entry matching the stored modes each time the menu opens, so choices made
     * with the bar buttons show here too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null)
        {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null)
        {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.refresh:
            {
                // The scroll position is saved first because the reloaded list is shown through
                // refreshTrackList, which scrolls back to it.
                savePlaybackState();

                // Start it up!
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.share:
            {
                String text = "";
                // Share prefers the service's now-playing text plus the uri of its current item.
                // Without a service track it describes this list's current item, and an empty
                // result becomes listening_to with the app name.
                if (audioService != null && audioService.hasTrack())
                {
                    // Consult the service first because it knows what is actually playing right now.
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.hasUri())
                    {
                        if (text.length() > 0)
                        {
                            text += ' ';
                        }

                        text += nowPlayingItem.uri;
                    }
                }

                else if (playlist != null)
                {
                    int selectedIndex = playlist.getCurrentIndex();
                    if (selectedIndex != -1)
                    {
                        AudioItem selectedItem = playlist.getCurrentItem();
                        text = describeTrack(selectedItem);
                    }
                }

                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }

            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }
        }

        return (handled ? true : super.onOptionsItemSelected(item));
    }

    /**
     * Expands the refresh item's action view; when the item does not exist yet, the request is
     * remembered in refreshPending for onCreateOptionsMenu.
     */
    private void beginRefresh()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        }
        else
        {
            refreshPending = true;
        }
    }

    /**
     * Collapses the action view if it exists and always clears the pending request, so a later
     * menu creation does not restart the spinner.
     */
    private void endRefresh()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Finds the seek bar again and syncs the bar with the service. When the service is not bound
     * or plays another list, everything resets to zero, the title becomes no_track and play is
     * shown. Otherwise the maximum is the track duration, times come from position and duration,
     * the one-second updater starts if playing, and a new seek listener is installed.
     */
    private void refreshPlayerUi()
    {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService == null || !isCurrentPlaylistPlaying())
            {
                // The service is not bound or is not playing our playlist, so show nothing about it.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // Allow seeking during playback.
            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());

                // The service's text replaces the title only when no title view is cached yet, no
                // title was set, or the current one is no_track.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                final int position = audioService.getCurrentPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                final int duration = audioService.getDuration();
                // A duration of -1 shows 0:00 as the total time.
                if (duration != -1)
                {
                    setTotalTimeText(TimeFormatter.format(duration));
                }
                else
                {
                    setTotalTimeText("0:00");
                }

                // Only continue to update the position if the audioService is actually playing.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(positionUpdater, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }


            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean byUser)
                {
                    // Only user drags seek; the updater's own setProgress calls arrive with byUser
                    // false and are ignored.
                    if (!byUser || audioService == null)
                    {
                        return;
                    }

                    // The seek goes to the service only when it plays this list; otherwise only
                    // the time text follows the thumb.
                    if (isCurrentPlaylistPlaying())
                    {
                        audioService.seekTo(progress);
                    }

                    setCurrentTimeText(TimeFormatter.format(progress));
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to load the JSON file. The answer is a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter leads to expandPlaylist.
     */
    private void loadPlaylistFromFile(long maxAgeMillis)
    {
        Intent intent = new Intent("com.alratec.inc.canto.de.canario.timbrado.Audio192080.PlaylistManager.action.LOAD", null,
                                        this, Audio192080_PlaylistManager.class);

        intent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.FILENAME", "Audio192080_playlist.json");
        intent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.alratec.inc.canto.de.canario.timbrado.Audio192080.PlaylistManager.action.SAVE", null,
                                            this, Audio192080_PlaylistManager.class);

        intent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.FILENAME", "Audio192080_playlist.json");

        // The manager reads the list from its static current playlist, so it is set before the
        // intent is started.
        Audio192080_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise it checks
     * for the file on disk at the path the cache service gives. It is called from the sync task's
     * background thread.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    private void resetPosition()
    {
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startTimeBlink()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    // Carries the current track and playback state over from the service's playlist to a newly loaded one.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Callers have already set the playlist field to newPlaylist. When the service holds
        // another object that isSamePlaylist matches, the current index is carried over: it is
        // taken from the service list if that still points at the playing item, otherwise the new
        // list is searched by item and then by uri. A service list that does not match returns
        // early, so the service keeps its own list.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isIdenticalTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // For example, if index 3 of the service list no longer holds the item the
                    // service is playing, the new list is searched for that item and its index is
                    // used.
                    if (currentIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The playback state is copied whenever the service has a list, even when that
                // list is the same object as this one.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Both icons are redrawn from the stored modes.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Intentionally does nothing.
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist, apply the stored modes, sync
     * the service and refresh the rows. LOADED also saves the list back and redraws the bar, while
     * EXPANDED ends the spinner. syncService is decided before the playlist field changes, so it
     * compares the service's list with the old one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.alratec.inc.canto.de.canario.timbrado.Audio192080.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean syncService = false;

                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
                    {
                        syncService = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist managerPlaylist = Audio192080_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null)
                {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    updateModeIcons();

                    savePlaylist();

                    if (syncService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();

                    if (audioService != null)
                    {
                        if (isCurrentPlaylistPlaying())
                        {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                            {
                                startTimeBlink();
                            }
                        }
                    }
                }
            }

            else if ("com.alratec.inc.canto.de.canario.timbrado.Audio192080.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The playlist has not been cached yet.
                expandPlaylist();
            }

            else if ("com.alratec.inc.canto.de.canario.timbrado.Audio192080.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean syncService = false;

                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
                    {
                        syncService = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist managerPlaylist = Audio192080_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null)
                {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    updateModeIcons();

                    if (syncService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                endRefresh();

            }

            else if ("com.alratec.inc.canto.de.canario.timbrado.Audio192080.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }

            else if ("com.alratec.inc.canto.de.canario.timbrado.Audio192080.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant, because valueOf throws
                    // for any other text; only ERROR_EXPANDING changes anything here, by ending
                    // the spinner.
                    PlaylistStatus error = PlaylistStatus.valueOf(status);
                    switch (error)
                    {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                        {
                            endRefresh();

                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.alratec.inc.canto.de.canario.timbrado.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }

            else if ("com.alratec.inc.canto.de.canario.timbrado.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this activity's list. STATE_CHANGED
     * maps the state to bar updates and redraws the rows, POSITION_CHANGED moves the seek bar,
     * NOW_PLAYING_TEXT_CHANGED sets the title with no_track for empty text, and ERROR shows its
     * message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isCurrentPlaylistPlaying() == false)
            {
                return;
            }

            if ("com.alratec.inc.canto.de.canario.timbrado.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.alratec.inc.canto.de.canario.timbrado.extra.STATE");

                intent.getIntExtra("com.alratec.inc.canto.de.canario.timbrado.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState; a missing extra makes valueOf throw
                // NullPointerException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    case Stopped:
                    {
                        resetPosition();

                        updatePlayPauseButtons(false);

                        stopTimeBlink();

                        // On stop a real title is blanked, while no_track is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                    }

                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopTimeBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;
                    }

                    case Playing:
                    {
                        // Playing runs a full bar refresh, which also restarts the one-second
                        // position updater.
                        refreshPlayerUi();

                        updatePlayPauseButtons(true);

                        stopTimeBlink();

                        break;
                    }

                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        // Paused starts the blink on the time text; the Stopped, Preparing and
                        // Playing states all stop it again.
                        startTimeBlink();

                        break;
                    }

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.alratec.inc.canto.de.canario.timbrado.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.alratec.inc.canto.de.canario.timbrado.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }

            else if ("com.alratec.inc.canto.de.canario.timbrado.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.alratec.inc.canto.de.canario.timbrado.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }

                setTrackTitle(text);
            }

            else if ("com.alratec.inc.canto.de.canario.timbrado.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            else if ("com.alratec.inc.canto.de.canario.timbrado.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.alratec.inc.canto.de.canario.timbrado.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the cached files and the player.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by the cache connection before execute. doInBackground reads this activity's fields
         * and services from the background thread.
         */
        Audio192080 activity;

        /**
         * Runs on the UI thread and redraws the rows only when something changed and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * With the audio service known, each track is reconciled. A cached entry whose file is
         * gone, or with caching off, is unmarked; a DOWNLOADED one becomes cached if its file
         * exists and NONE otherwise; QUEUED tracks download when auto download is on; PLAYING or
         * STREAMING on other tracks becomes STOPPED; the current track is marked from the service.
         * Without the service only the cached and DOWNLOADED checks run.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                boolean storageAvailable = CacheSettings.isCachingEnabled();
                boolean networkAvailable = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, tracks are compared against
                    // AudioItem.empty(), so no track here is treated as current.
                    AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null)
                        {
                            String uri = trackItem.uri;
                            boolean isCurrent = trackItem.isSameTrack(currentItem);
                            if (activity.audioCacheService.hasCacheItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached)
                                {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED)
                                {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setCached(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheItemState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheItemState state = cacheItem.state;
                                if (networkAvailable && state == CacheItem.CacheItemState.QUEUED)
                                {
                                    if (trackItem.isAudioTrack() && !trackItem.type.isStream())
                                    {
                                        activity.audioCacheService.download(trackItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING) && (!sameList || !isCurrent))
                                {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheItemState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's mark follows the player: PLAYING or STREAMING
                            // while it plays, PAUSED while paused.
                            if (sameList && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheItemState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheItemState.PLAYING);
                                    }
                                }
                                else
                                {
                                    // A stopped current track keeps its state and does not set
                                    // changed.
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setState(uri, CacheItem.CacheItemState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null)
                        {
                            String uri = trackItem.uri;
                            if (activity.audioCacheService.hasCacheItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached)
                                {
                                    // A cached entry whose file still exists needs no change and
                                    // does not count as changed.
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setCached(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheItemState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxes the flag for onPostExecute, which casts it back to Boolean.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Pause is shown instead of play only when the caller reports playing and the service holds
     * this list; every other case shows play. When both views exist, exactly one of them is
     * visible after the call.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPause = (isPlaying && isCurrentPlaylistPlaying());

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffle on keeps the current drawable and tints it with selectedColor; sequential and any
     * other value reset the drawable and tint it with unselectedColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE:
                    shuffleButton.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain one, both tinted with
     * selectedColor; OFF and any other value use the plain drawable with unselectedColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatImageView = findViewById(R.id.indicator_repeat);
        if (repeatImageView != null)
        {
            switch (repeatMode)
            {
                case OFF:
                {
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatImageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;


                default:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reuses one Toast, so quick repeated taps change the text of the toast being shown instead of
     * queuing a new toast each time.
     */
    private void showStatusToast(String statusText)
    {
        if (statusText != null && statusText.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(statusText);
                toast.show();
            }
        }
    }

    /**
     * Caches the view on first use; the text is dropped when the layout has no time_total view.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * The cached view is also what the blink runnable and stopTimeBlink use, so the blink does
     * nothing until this has run once.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state and the no_track
     * checks see the latest title.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Forces the time text visible after stopping the blink so it never stays hidden partway
     * through a cycle; nothing happens before the time view has been looked up.
     */
    private void stopTimeBlink()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
