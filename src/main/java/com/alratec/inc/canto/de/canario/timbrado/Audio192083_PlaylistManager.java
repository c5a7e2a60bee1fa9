/*
 * Runs playlist load, expand and save requests one at a time on a background worker, reporting
 * each outcome as an in-process broadcast. A LOAD reads a saved playlist and keeps it only if it
 * is recent enough. An EXPAND builds a new playlist from the current one plus four string-array
 * resources and can then save it, while a SAVE writes the current playlist to a file. The result
 * lives in a static current playlist that other code can read or seed, and each step's status is
 * written to private shared preferences so callers can query it through the static helpers. A
 * CANCEL intent is acted on at once on the main thread, flagging the service and any active loader
 * or builder before the worker checks for cancellation.
 */
package com.alratec.inc.canto.de.canario.timbrado;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio192083_PlaylistManager extends IntentService
{

    /**
     * Static, so it outlives a single service instance and is shared with package code through the
     * accessors; the worker replaces it after a fresh load or a successful expansion.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Set by a CANCEL intent and never cleared, so it stays true for the rest of this service
     * instance and any queued LOAD or EXPAND that runs later is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy, on the
     * main thread, read them to cancel the work in progress.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the last status; setStatus also persists it, and the broadcasts report its
     * name.
     */
    private volatile PlaylistStatus status;

    public Audio192083_PlaylistManager()
    {
        // IntentService uses this name for its worker thread; the initial UNKNOWN is not written
        // to preferences until the first setStatus call.
        super("Audio192083_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Lets other code seed the playlist that a later EXPAND or SAVE request works on.
     */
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
        // Must exist before any handler runs, since every result is sent through this in-process
        // broadcaster.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A pending or running loader is marked cancelled, except while saving: then the loader is
        // the one savePlaylist created, and it is left to finish writing.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderStatus.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect while an earlier request is still running on the worker instead of waiting its
        // turn.
        if (intent != null)
        {
            if ("com.alratec.inc.canto.de.canario.timbrado.Audio192083.PlaylistManager.action.CANCEL".equals(intent.getAction()))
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
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        String action = intent.getAction();
        if ("com.alratec.inc.canto.de.canario.timbrado.Audio192083.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.FILENAME");
            // The default maximum age applies only when the extra is absent; createLoadIntent
            // always sets it.
            long maxAge = intent.getLongExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
            // For a null name the error broadcast carries no file name; for an empty one it
            // carries the empty string.
            if (fileName == null || "".equals(fileName))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            Playlist playlist = loadPlaylist(fileName, maxAge);
            // Checked after the load so a cancel that arrived mid-load wins over any result, even
            // a fresh playlist; a cancelled builder left from an earlier EXPAND in this instance
            // also counts.
            if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            if (playlist != null)
            {
                if (playlist != null)
                {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.alratec.inc.canto.de.canario.timbrado.Audio192083.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    // The static playlist is replaced before the broadcast so a receiver calling
                    // getCurrentPlaylist sees the new one.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.FILENAME", fileName);
                    loadedIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcaster.sendBroadcast(loadedIntent);
                }
                return;
            } else
            {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.alratec.inc.canto.de.canario.timbrado.Audio192083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                // The status name, such as STALE or NOT_FOUND, tells receivers why nothing was
                // loaded.
                notLoadedIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.STATUS", status.name());
                notLoadedIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.FILENAME", fileName);
                broadcaster.sendBroadcast(notLoadedIntent);
                return;
            }
        } else
        if ("com.alratec.inc.canto.de.canario.timbrado.Audio192083.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Works on the static playlist, so a LOAD or setCurrentPlaylist must have supplied it
            // first; otherwise the request ends with ERROR_EXPANDING and an error broadcast
            // without ids.
            Playlist playlist = currentPlaylist;
            if (playlist != null)
            {
                String playlistId = playlist.id;
                // All four IDs must name string arrays: getStringArray throws
                // Resources.NotFoundException for an unknown ID, and nothing here catches it.
                int filesResId = intent.getIntExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding;
                Playlist expanded;
                // A missing name counts as non-empty here, so the save flag is still read;
                // savePlaylist then rejects the null name, and an expansion that succeeded ends
                // with ERROR_SAVING.
                if (!"".equals(fileName))
                {
                    saveAfterExpanding = intent.getBooleanExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                } else
                {
                    saveAfterExpanding = false;
                }
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    expanded = null;
                    return;
                } else
                if (playlist != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // Held in the field rather than a local so a CANCEL or onDestroy on the
                        // main thread can cancel it while addTracks runs.
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (expander != null)
                        {
                            String files[] = resources.getStringArray(filesResId);
                            String titles[] = resources.getStringArray(titlesResId);
                            String descriptions[] = resources.getStringArray(descriptionsResId);
                            String trackTypes[] = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder builder = expander;
                            // Metadata is copied from the source playlist so the expanded playlist
                            // keeps it.
                            builder.description = playlist.description;
                            builder.artwork = playlist.artwork;
                            builder.author = playlist.author;
                            builder.source = playlist.source;
                            expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        } else
                        {
                            expanded = null;
                        }
                    } else
                    {
                        expanded = null;
                    }
                } else
                {
                    expanded = null;
                }
                // A cancel during addTracks is reported even if build returned a playlist, and
                // nothing is stored or saved.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expanded != null)
                {
                    // Status runs EXPANDED, then with saving SAVING followed by SAVED or
                    // ERROR_SAVING, and each step is persisted.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (expanded != null)
                    {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.alratec.inc.canto.de.canario.timbrado.Audio192083.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expanded;
                        expandedIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        broadcaster.sendBroadcast(expandedIntent);
                    }
                    if (saveAfterExpanding)
                    {
                        // Saves the expanded playlist, not the original one; with the flag false
                        // the file is left untouched.
                        savePlaylist(expanded, fileName);
                        return;
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
        } else
        if ("com.alratec.inc.canto.de.canario.timbrado.Audio192083.PlaylistManager.action.SAVE".equals(action))
        {
            // Writes whatever the last LOAD, EXPAND or setCurrentPlaylist left in the static
            // playlist; a null playlist or missing name yields ERROR_SAVING and an error
            // broadcast.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.FILENAME"));
            return;
        } else
        if ("com.alratec.inc.canto.de.canario.timbrado.Audio192083.PlaylistManager.action.CANCEL".equals(action))
        {
            return;
        }
    }

    /**
     * Loads the playlist from fileName and sets the status to FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING. Returns null unless the status is FRESH. A cancelled load leaves the status
     * at LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAge)
    {
        loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader newLoader = loader;
        Playlist playlist = null;
        if (newLoader != null)
        {
            try
            {
                // The clock is read before loading, so the age is measured from when the request
                // began.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // A cancelled loader matches neither branch, leaving onHandleIntent's cancel check
                // to report CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // With maxAge 1000 and a saved timestamp 1500 ms before now, age is 1500 and
                    // the status becomes STALE with null returned; a timestamp later than now
                    // gives a negative age and is stale too.
                    long age = now - loader.timestamp;
                    // a non-positive maximum age never marks the playlist stale
                    if (maxAge > 0L && (age < 0L || age > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                    } else
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException exception)
            {
                // Caught ahead of IOException, its superclass, so a missing file is reported as
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException exception)
            {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName)
    {
        if (playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means onDestroy sees this save loader together with
            // SAVING status and leaves it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                // On IOException control leaves the try and reaches the shared error path below.
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.alratec.inc.canto.de.canario.timbrado.Audio192083.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.FILENAME", fileName);
                broadcaster.sendBroadcast(intent);
                return;
            }
            catch (IOException exception)
            {
                exception.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty name, or a failed write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        // commit writes synchronously on the worker, so a getStatus call from another component
        // sees the new value once this returns.
        SharedPreferences prefs = getSharedPreferences("com.alratec.inc.canto.de.canario.timbrado.Audio192083.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
        {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper context)
    {
        // Without a STATUS entry, as before any request has run, UNKNOWN is returned.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.alratec.inc.canto.de.canario.timbrado.Audio192083.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            // valueOf throws IllegalArgumentException if the stored text matches no constant; only
            // setStatus writes this key, always with a constant's name.
            return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String fileName)
    {
        // An explicit intent for this class, ready for startService; nothing is started here.
        Intent intent = new Intent("com.alratec.inc.canto.de.canario.timbrado.Audio192083.PlaylistManager.action.LOAD", null, context, Audio192083_PlaylistManager.class);
        intent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.FILENAME", fileName);
        // a maximum age of zero accepts a saved playlist of any age
        intent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void broadcastError(String fileName, String playlistId)
    {
        // Carries the current status name so receivers can tell which step failed, for example
        // CANCELLED_LOADING against ERROR_SAVING; the file name and playlist id are added only
        // when non-null.
        Intent intent = new Intent();
        intent.setAction("com.alratec.inc.canto.de.canario.timbrado.Audio192083.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
        {
            intent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The prefix starts every action and broadcast name used here, but the extra keys use a
     * different prefix without Audio192083, so it cannot build those.
     */
    public static String getActionPrefix()
    {
        return "com.alratec.inc.canto.de.canario.timbrado.Audio192083.PlaylistManager.";
    }

}
