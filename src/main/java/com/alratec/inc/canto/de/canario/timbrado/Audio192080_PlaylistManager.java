/*
 * Runs playlist jobs on the IntentService worker thread: loading a saved playlist, expanding the
 * current one with tracks from resource arrays, and saving it. A LOAD stores its result in the
 * static currentPlaylist; EXPAND and SAVE then read from that field, so a load or an explicit
 * setCurrentPlaylist must come first. Each step writes its PlaylistStatus both to a field and to
 * shared preferences, so the static helpers can read progress from any component. Results go out
 * as local broadcasts. A CANCEL intent is caught in onStartCommand on the main thread and flags
 * the running loader or builder.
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

public class Audio192080_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand sets these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    public Audio192080_PlaylistManager() {
        super("Audio192080_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        }

        String action = intent.getAction();
        // LOAD needs a non-empty filename; an empty or absent one falls through to ERROR_LOADING
        // below.
        if("com.alratec.inc.canto.de.canario.timbrado.Audio192080.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.FILENAME");
            // The default maximum age is one day, 86,400,000 ms; a value of zero or less turns the
            // age check off.
            long maxAgeMillis = intent.getLongExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(filename != null && !"".equals(filename)) {
                Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                // The cancel checks run after the load returns, so a cancelled load reports
                // CANCELLED_LOADING even if a playlist came back.
                if((this.cancelled) || (this.loader != null && (this.loader.isCancelled())) || this.expander != null && (this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                else if(playlist != null) {
                    if(playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.alratec.inc.canto.de.canario.timbrado.Audio192080.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // The playlist becomes current before the broadcast goes out, so receivers
                        // can fetch it through getCurrentPlaylist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcaster.sendBroadcast(loadedIntent);
                    }

                    return;
                }
                else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.alratec.inc.canto.de.canario.timbrado.Audio192080.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                    notLoadedIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.FILENAME", filename);
                    this.broadcaster.sendBroadcast(notLoadedIntent);
                    return;
                }
            }

            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(filename, null);
            return;
        }

        if("com.alratec.inc.canto.de.canario.timbrado.Audio192080.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works on a snapshot of the current playlist; without one it ends with
            // ERROR_EXPANDING and a bare error broadcast.
            Playlist source = currentPlaylist;
            if(source != null) {
                String playlistId = source.id;
                boolean saveAfterExpanding = false;
                int filesResId = intent.getIntExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.FILENAME");
                // A null filename also passes this check, but savePlaylist then rejects it and
                // reports ERROR_SAVING.
                if(!"".equals(filename)
                        && intent.getBooleanExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                    saveAfterExpanding = true;
                }

                Playlist expanded;
                // Only a cancel that arrived before this point is caught here; a later one is seen
                // through the builder's own state below.
                if(this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, source.id);
                    expanded = null;
                    return;
                }
                else if(source != null) {
                    Resources resources = this.getResources();
                    if(resources != null) {
                        // The new builder is stored in the field so onStartCommand and onDestroy
                        // can cancel it while addTracks runs. The four resource ids default to 0
                        // when absent.
                        this.expander = new Playlist.PlaylistBuilder(source.id, source.title);
                        if(this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder builder = this.expander;
                            builder.description = source.description;
                            builder.artwork = source.artwork;
                            builder.author = source.author;
                            builder.source = source.source;
                            // The copied metadata keeps the expanded playlist's description,
                            // artwork, author and source the same as the original's; only the
                            // tracks are added.
                            expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                        else {
                            expanded = null;
                        }
                    }
                    else {
                        expanded = null;
                    }
                }
                else {
                    expanded = null;
                }

                if((this.expander != null) && (this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }

                if(expanded != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // The callback receives the pre-expansion playlist, and currentPlaylist is
                    // replaced with the expanded one only afterwards.
                    AudioService.onPlaylistExpanded(source);
                    if(expanded != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.alratec.inc.canto.de.canario.timbrado.Audio192080.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expanded;
                        expandedIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcaster.sendBroadcast(expandedIntent);
                    }

                    if(saveAfterExpanding) {
                        this.savePlaylist(expanded, filename);
                        return;
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }

                return;
            }

            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, null);
            return;
        }

        if("com.alratec.inc.canto.de.canario.timbrado.Audio192080.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // SAVE writes whatever is current at that moment; with no current playlist it reports
            // ERROR_SAVING.
            this.savePlaylist(currentPlaylist, intent.getStringExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.FILENAME"));
            return;
        }

        "com.alratec.inc.canto.de.canario.timbrado.Audio192080.PlaylistManager.action.CANCEL".equals(action);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // A fresh loader is created for each call, and the field is replaced so that cancellation
        // reaches the active load.
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if(this.loader == null) {
            return null;
        }

        try {
            // The time is taken before loading, so a slow load does not add its own duration to
            // the age.
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            // A cancelled load returns null without a status change, leaving LOADING for
            // onHandleIntent to turn into CANCELLED_LOADING.
            if((this.loader.isCancelled()) || (this.loader.hasFailed())) {
                if(this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }

            long age = now - this.loader.timestamp;
            // A saved playlist older than the allowed age (or dated in the future) is stale.
            if((maxAgeMillis > 0) && (age < 0 || age > maxAgeMillis)) {
                this.setStatus(PlaylistStatus.STALE);
                return null;
            }

            // FRESH is set only after the age check passes; with maxAgeMillis 2000 and a timestamp
            // 3000 ms old, the STALE branch returns first.
            playlist = this.loader.getPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch(FileNotFoundException e) {
            // The caller reads NOT_FOUND from the status field when it builds the not-loaded
            // broadcast.
            this.setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        }
        catch(IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // The loader field is reused for saving; onDestroy skips cancelling it while status is
            // SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if(this.loader == null) {
                return;
            }

            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.alratec.inc.canto.de.canario.timbrado.Audio192080.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory("android.intent.category.DEFAULT");
                savedIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.FILENAME", filename);
                this.broadcaster.sendBroadcast(savedIntent);
                return;
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }

        // Reached for a null playlist, a null or empty filename, or an IOException from save.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * The commit is synchronous, so the stored value has been written when this returns and is
     * ready for readers in other components.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences preferences = this.getSharedPreferences("com.alratec.inc.canto.de.canario.timbrado.Audio192080.PlaylistManager", Context.MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted value rather than the instance field, so it works without a reference to
     * the running service.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences("com.alratec.inc.canto.de.canario.timbrado.Audio192080.PlaylistManager", Context.MODE_PRIVATE);
        if((preferences != null) && (preferences.contains("STATUS"))) {
            // The stored name must match a current PlaylistStatus constant; valueOf throws on any
            // other.
            return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return defaultStatus;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return Audio192080_PlaylistManager.getStatus(wrapper) == PlaylistStatus.EXPANDING ? true : false;
    }

    /**
     * EXPANDING counts as busy in both this check and isBusySaving.
     */
    static boolean isBusyLoading(ContextWrapper wrapper) {
        PlaylistStatus current = Audio192080_PlaylistManager.getStatus(wrapper);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING ? true : false;
    }

    static boolean isBusySaving(ContextWrapper wrapper) {
        PlaylistStatus current = Audio192080_PlaylistManager.getStatus(wrapper);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING ? true : false;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.alratec.inc.canto.de.canario.timbrado.Audio192080.PlaylistManager.action.LOAD", null, context, Audio192080_PlaylistManager.class);
        intent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 disables the staleness check, so loads started from this intent
        // accept a saved file of any age.
        intent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return "com.alratec.inc.canto.de.canario.timbrado.Audio192080.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return Audio192080_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio192080_PlaylistManager.currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still saving is left alone so the write can finish.
        if(this.status != PlaylistStatus.SAVING && this.loader != null && ((this.loader.isPending()) || (this.loader.isRunning()))) {
            this.loader.state = Playlist.PlaylistLoader.LoaderStatus.CANCELLED;
        }

        if((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here because onHandleIntent runs queued intents one at a time, so a CANCEL
        // passed to it would only arrive after the running job ended.
        if((intent != null) && "com.alratec.inc.canto.de.canario.timbrado.Audio192080.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if(this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderStatus.CANCELLED;
            }

            if(this.expander != null) {
                this.expander.cancel();
            }

            // stopSelf leads to onDestroy, which cancels any pending or running loader or builder
            // again.
            this.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The status extra carries the current status name, so callers of this method set the failure
     * status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.alratec.inc.canto.de.canario.timbrado.Audio192080.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory("android.intent.category.DEFAULT");
        errorIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.STATUS", this.status.name());
        if(filename != null) {
            errorIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.FILENAME", filename);
        }

        if(playlistId != null) {
            errorIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.broadcaster.sendBroadcast(errorIntent);
    }
}
