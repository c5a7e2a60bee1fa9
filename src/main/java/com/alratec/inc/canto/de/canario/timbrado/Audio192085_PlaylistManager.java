/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome to the app through local broadcasts. Each step records its progress as a
 * PlaylistStatus, both in a volatile field and in private shared preferences, so other components
 * can read it through the static helpers. A static field holds the latest loaded or expanded
 * playlist: expand builds on it and save writes it to a file. A cancel request is handled at once
 * in onStartCommand, which flags the running loader or builder so the worker can detect it when
 * its step returns.
 */
package com.alratec.inc.canto.de.canario.timbrado;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio192085_PlaylistManager extends IntentService
{
    /**
     * Request actions; the same prefix is reused through getActionPrefix for the response
     * broadcasts, so requests and responses share one name space.
     */
    static private final String ACTION_PREFIX = "com.alratec.inc.canto.de.canario.timbrado.Audio192085.PlaylistManager.";
    static private final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static private final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static private final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static private final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";


    /// Response broadcasts
    // playlist loaded
    static private final String BROADCAST_PLAYLIST_LOADED = Audio192085_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";	    // file exists & playlist loaded
    static private final String BROADCAST_PLAYLIST_NOT_LOADED = Audio192085_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED"; // file didn't exist or there was a problem loading the file
    // playlist saved
    static private final String BROADCAST_PLAYLIST_SAVED = Audio192085_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    // playlist expanded
    static private final String BROADCAST_PLAYLIST_EXPANDED = Audio192085_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    // error
    static private final String BROADCAST_ERROR = Audio192085_PlaylistManager.getActionPrefix() + "broadcast.ERROR";

    /// Keys for intent extras
    static private final String EXTRA_FILENAME = "com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.FILENAME";
    /**
     * Resource ids of string arrays used by expand; a missing extra is read as 0.
     */
    static private final String EXTRA_FILES_RES_ID = "com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.FILES_RES_ID";
    static private final String EXTRA_TITLES_RES_ID = "com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.TITLES_RES_ID";
    static private final String EXTRA_DESCRIPTIONS_RES_ID = "com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static private final String EXTRA_TRACK_TYPES_RES_ID = "com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static private final String EXTRA_STATUS = "com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.STATUS";         // status of playlist operation
    static private final String EXTRA_PLAYLIST_ID = "com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.PLAYLIST_ID"; // ID of the playlist
    /**
     * Expand saves its result only when this is true and a non-empty filename is also given.
     */
    static private final String EXTRA_SAVE_AFTER_EXPANDING = "com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Largest allowed age of a stored playlist; absent means one day, and zero or a negative value
     * turns the age check off.
     */
    static private final String EXTRA_MAX_AGE_MILLISECS = "com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Preferences file and key that persist the status name, so it can be read without a reference
     * to this service.
     */
    static private final String STATUS_PREFS_LABEL = "com.alratec.inc.canto.de.canario.timbrado.Audio192085.PlaylistManager";
    static private final String STATUS_PREFS_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields rather than locals so the main thread can reach the running loader or builder
     * to cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a cancel request; the load and expand branches check it after their work
     * returns.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives each service instance; written by setCurrentPlaylist and by the
     * loaded and expanded broadcasts.
     */
    static private Playlist currentPlaylist;

    /**
     * Created in onCreate; every response goes through it, so broadcasts stay inside the app
     * process.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio192085_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio192085_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish, because during SAVING the loader field holds the
        // playlist being written; only a pending or running load is flagged.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderStatus.CANCELLED;
            }
        }

        // The builder is cancelled whatever the status, since an expansion result is not persisted
        // until building ends.
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so cancellation
            // takes effect now instead of waiting behind the running request.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderStatus.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The cancel intent is still queued by IntentService; onHandleIntent then does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Set first so that every later outcome overwrites LOADING with its final status.
                this.setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                Playlist playlist = null;

                // Null or empty filename fails at once with ERROR_LOADING and no playlist id in
                // the error broadcast.
                if (filename == null || "".equals(filename))
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);

                    this.broadcastError(filename, null);

                    return;
                }

                playlist = this.loadPlaylist(filename, maxAge);

                // make sure app wasn't stopped during loading
                if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled()))
                {
                    // Any of the three flags counts, including a builder left from an earlier
                    // expansion, and it overrides whatever loadPlaylist returned.
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);

                    this.broadcastError(filename, null);
                }
                else if (playlist != null)
                {
                    // Also stores the playlist in the shared static field.
                    this.broadcastPlaylistLoaded(playlist, filename);
                }
                else
                {
                    // Covers NOT_FOUND, STALE and loader failure; the status extra tells receivers
                    // which one occurred.
                    this.broadcastPlaylistNotLoaded(filename);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                Playlist playlist = null;

                this.setStatus(PlaylistStatus.EXPANDING);

                // The shared playlist is the base to expand; its id and metadata are carried over
                // into the new one.
                Playlist oldPlaylist = this.currentPlaylist;

                if (oldPlaylist == null)
                {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);

                    this.broadcastError(null, null);

                    return;
                }

                final String playlistId = oldPlaylist.id;

                // get resource lists

                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                        0);

                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                        0);

                final int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);

                final int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);

                // save playlist
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; savePlaylist then rejects it with
                // ERROR_SAVING.
                boolean save = (!"".equals(filename) && intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false)
                        );


                // a cancellation ends here, before the result checks below
                if (cancelled)
                {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    this.broadcastError(null, playlistId);
                    return;
                }
                else if (oldPlaylist != null)
                {
                    Resources resources = this.getResources();
                    if (resources != null)
                    {
                        // The builder starts with the old id and title, so receivers see the same
                        // playlist id after expansion.
                        this.expander = new Playlist.PlaylistBuilder(
                                oldPlaylist.id, oldPlaylist.title);
                        if (this.expander != null)
                        {

                            // A resource id of 0 from a missing extra makes getStringArray throw
                            // Resources.NotFoundException.
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Metadata fields are copied so only the track list differs from the
                            // old playlist.
                            this.expander.description = oldPlaylist.description;
                            this.expander.artwork = oldPlaylist.artwork;
                            this.expander.author = oldPlaylist.author;
                            this.expander.source = oldPlaylist.source;
                            playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Catches a cancel from onStartCommand or onDestroy that arrived while tracks were
                // being added.
                if (this.expander != null && this.expander.isCancelled())
                {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    this.broadcastError(null, playlistId);

                    return;
                }
                else if (playlist != null)
                {
                    this.setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told about the old playlist before receivers learn of the
                    // new one.
                    AudioService.onPlaylistExpanded(oldPlaylist);
                    if (playlist != null)
                    {
                        this.broadcastPlaylistExpanded(playlist);
                    }

                    // Saving runs after the expanded broadcast, so the status moves through SAVING
                    // to SAVED or ERROR_SAVING after EXPANDED.
                    if (save)
                    {
                        this.savePlaylist(playlist, filename);
                    }
                }
                else
                {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);

                    this.broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                this.setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is shared now; if none exists savePlaylist reports
                // ERROR_SAVING.
                this.savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // see onStartCommand
            }
        }
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Returns the stored playlist only when it loads without failure and is fresh enough,
     * otherwise null with the reason left in the status. Example: maxAge 86,400,000 (one day) and
     * a file stamped two days before now gives age 172,800,000, which exceeds maxAge, so the
     * status becomes STALE and null is returned. A timestamp later than now gives a negative age
     * and is also stale; maxAge 0 skips the check.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
        {
            return null;
        }

        Playlist result = null;

        try
        {
            // Time is taken before loading, so the age does not include how long the load took.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load returns null with status still LOADING; onHandleIntent then sets
            // CANCELLED_LOADING.
            if (loader.isCancelled() || loader.hasFailed())
            {
                if (loader.hasFailed())
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }

            long age = now - loader.timestamp;	// age of the stored playlist

            if (maxAge > 0
                && (age < 0 || age > maxAge))
            {
                this.setStatus(PlaylistStatus.STALE);
            }
            else
            {
                result = loader.getPlaylist(this);

                this.setStatus(PlaylistStatus.FRESH);

                // AudioService is told only about fresh playlists; stale ones are never handed
                // out.
                AudioService.onPlaylistLoaded(result);
            }
        }
        catch (FileNotFoundException ex)
        {
            // This catch must come before the IOException one, since FileNotFoundException is its
            // subclass and would otherwise be reported as ERROR_LOADING.
            this.setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();

            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * Writes the playlist through a loader wrapping it; this replaces the loader field, which
     * onDestroy leaves alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, final String filename)
    {
        if (playlist == null
            || filename == null || "".equals(filename))
        {
            this.setStatus(PlaylistStatus.ERROR_SAVING);

            this.broadcastError(filename, null);
        }
        else
        {
            this.setStatus(PlaylistStatus.SAVING);

            this.loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }

            try
            {
                loader.save(this, filename);

                // Set only after save returns without throwing, so SAVED means the write finished.
                this.setStatus(PlaylistStatus.SAVED);

                this.broadcastPlaylistSaved(filename);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();

                this.setStatus(PlaylistStatus.ERROR_SAVING);

                this.broadcastError(filename, null);
            }
        }
    }

    /**
     * Records the status in the field used for broadcasts and in preferences for other components;
     * commit writes synchronously, so a reader on another thread sees the new value as soon as
     * this returns, and blocking is fine on the worker thread.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences prefs = this.getSharedPreferences(STATUS_PREFS_LABEL, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(STATUS_PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    // static wrappers for status

    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(STATUS_PREFS_LABEL, MODE_PRIVATE);
        if (prefs != null
            && prefs.contains(STATUS_PREFS_STATUS))
        {
            // The stored string is always an enum name written by setStatus, so valueOf maps it
            // back.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        // True while a load or expansion is under way, for callers that must not start a competing
        // request.
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    // intent creators

    static Intent createLoadIntent(Context context, String filename)
    {
        // Explicit intent, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD, null,
                                   context, Audio192085_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check in loadPlaylist, so a stored playlist of any age is loaded.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return intent;
    }

    // broadcasts

    private void broadcastPlaylistLoaded(Playlist playlist, String filename)
    {
        if (playlist != null)
        {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The shared field is updated before sending, so receivers calling getCurrentPlaylist
            // get the new playlist.
            this.currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status name, e.g. STALE or NOT_FOUND, so receivers can tell why nothing
        // loaded.
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        if (playlist != null)
        {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces the shared playlist with the expanded one before receivers are notified.
            this.currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent saved = new Intent();
        saved.setAction(BROADCAST_PLAYLIST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(saved);
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename and playlist id are added only when known; the status extra is always
        // present.
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
