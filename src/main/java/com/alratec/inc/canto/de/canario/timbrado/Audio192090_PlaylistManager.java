/*
 * Loads, expands and saves one shared playlist, held in the static currentPlaylist. It handles
 * LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread and reports each
 * outcome as a local broadcast. LOAD reads a file through Playlist.PlaylistLoader and keeps it
 * only when its age is within the limit; EXPAND builds a new playlist from the current one plus
 * string-array resources and may save it; SAVE writes currentPlaylist out. Every step goes through
 * setStatus, which also commits the status to private shared preferences for the static query
 * helpers. CANCEL is acted on in onStartCommand by flagging the loader and builder, which the
 * worker checks afterwards.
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

public class Audio192090_PlaylistManager extends IntentService {

    /**
     * Static, so the playlist outlives each service instance. EXPAND and SAVE work on whatever the
     * last LOAD, EXPAND or setCurrentPlaylist left here.
     */
    private static Playlist currentPlaylist;
    /**
     * Obtained in onCreate, before any intent is handled, because every result path broadcasts
     * through it; the broadcasts stay inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * These fields are volatile because the main thread (onStartCommand, onDestroy) writes them
     * while the worker thread reads them.
     */
    private volatile PlaylistStatus status= PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the running LOAD, and during a save the writer that savePlaylist puts in
     * its place; it is not cleared afterwards.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Holds the builder of the latest EXPAND, so onStartCommand and onDestroy can cancel it while
     * tracks are added.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set only by a CANCEL intent and never cleared here, so it cancels every later LOAD or EXPAND
     * this instance handles.
     */
    private volatile boolean cancelled;

    /**
     * Lets other code choose the playlist that a later EXPAND or SAVE works on; null makes EXPAND
     * end in ERROR_EXPANDING and SAVE in ERROR_SAVING.
     */
    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist=playlist;
    }
    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    public Audio192090_PlaylistManager() {
        // The name labels the worker thread that IntentService starts for onHandleIntent.
        super("Audio192090_PlaylistManager");
    }

    @Override
    public void onCreate(){
        super.onCreate();
        localBroadcastManager =LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while saving, because savePlaylist reuses the playlistLoader
        // field for writing and the write should not be flagged as cancelled. The expander is
        // cancelled in any state.
        if(status!=PlaylistStatus.SAVING) {
            // Only a pending or running loader is flagged, so a finished load keeps its recorded
            // outcome.
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderStatus.CANCELLED;
            }
        }
        // Unlike the loader check above, this one does not depend on the status.
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * to receive CANCEL intents
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips the cancel check and goes straight to super.
        if(intent != null) {
            final String action = intent.getAction();
            if ("com.alratec.inc.canto.de.canario.timbrado.Audio192090.PlaylistManager.action.CANCEL".equals(action)) {
                // Setting the flag first also catches a LOAD or EXPAND whose loader or builder
                // does not exist yet: LOAD checks it after reading and EXPAND checks it before
                // building.
                cancelled=true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderStatus.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // onStartCommand runs on the main thread while onHandleIntent works through queued
                // intents one at a time on a worker thread, so CANCEL is acted on here at once
                // instead of waiting behind a running LOAD or EXPAND. The intent is still passed
                // to super, which queues it; onHandleIntent then ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Intents arrive here one at a time on the worker thread, in the order they were queued,
        // so a SAVE queued after a successful EXPAND sees the expanded playlist.
        if (intent != null) {
            final String action = intent.getAction();
            if("com.alratec.inc.canto.de.canario.timbrado.Audio192090.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the extras are read, so isLoadingOrExpanding reports
                // true from the start of the load.
                setStatus(PlaylistStatus.LOADING);
                // FILENAME is the same extra that createLoadIntent fills.
                final String filename= intent.getStringExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.FILENAME");
                // If the extra is absent, the maximum age is 86400000 ms, which is 24 hours.
                // createLoadIntent sends 0, which loadPlaylist treats as no age limit.
                final long maxAgeMilliSecs=intent.getLongExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist;
                // A null or empty filename fails at once, without a loader being created.
                if((filename != null) && !("".equals(filename))) {
                    // The status loadPlaylist leaves decides the broadcast below: FRESH comes with
                    // a playlist, while STALE, NOT_FOUND and ERROR_LOADING come without one.
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // The error carries STATUS ERROR_LOADING, plus the filename when it is not
                    // null, since broadcastError drops null extras.
                    broadcastError(filename, null);
                    return;
                }
                // Checked after loading because a CANCEL can arrive on the main thread while read
                // is running.
                if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) { // cancel loading
                    // Any cancel, whether before, during or after the read, ends here;
                    // currentPlaylist is then left unchanged even if a playlist was read.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        if (playlist != null) { // broadcast playlist
                            final Intent resultIntent = new Intent();
                            // PLAYLIST_LOADED is sent only when the playlist was fresh, so the
                            // status at this point is FRESH.
                            resultIntent.setAction("com.alratec.inc.canto.de.canario.timbrado.Audio192090.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist; //only one more use after this
                            resultIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.FILENAME", filename);
                            // Receivers get only the file name and id; the playlist itself is
                            // fetched through getCurrentPlaylist.
                            resultIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            localBroadcastManager.sendBroadcast(resultIntent);
                        }
                    }
                    else {
                        // broadcast not loaded
                        final Intent resultIntent = new Intent();
                        resultIntent.setAction("com.alratec.inc.canto.de.canario.timbrado.Audio192090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS carries the reason left by loadPlaylist, such as STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        resultIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.STATUS", status.name());
                        resultIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.FILENAME", filename);
                        localBroadcastManager.sendBroadcast(resultIntent);
                    }
                }
            } else if ("com.alratec.inc.canto.de.canario.timbrado.Audio192090.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPANDING is stored first, so isExpanding and isSavingOrExpanding report true to
                // other components during the build.
                setStatus(PlaylistStatus.EXPANDING);
                Resources contextResources;
                // EXPAND needs a playlist already in currentPlaylist. Without one it ends with
                // ERROR_EXPANDING and an ERROR broadcast that has no filename or id.
                final Playlist expandingPlaylist=currentPlaylist;
                Playlist expandedPlaylist = null;
                // filename starts empty and save starts false, so nothing is written unless the
                // extras below change them.
                String filename="";
                String expandingPlaylistID = null;
                boolean save = false;
                if(expandingPlaylist != null) { // create expandedPlaylist
                    expandingPlaylistID = expandingPlaylist.id;
                    // A CANCEL that arrived before the build stops here, before any resource array
                    // is read.
                    if (cancelled) { // cancel expanding
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // The cancel broadcast names the source playlist's id but no filename.
                        broadcastError(null, expandingPlaylist.id);
                        return;
                    } else if(null != expandingPlaylist && null != (contextResources=getResources())){ // currentPlaylist not null
                        // The id and title go to the builder constructor; the remaining metadata
                        // is copied below, so the expanded playlist keeps the source playlist's
                        // identity.
                        playlistExpander = new Playlist.PlaylistBuilder(expandingPlaylist.id, expandingPlaylist.title);
                        if(null != playlistExpander) {
                            final int filesResourceId = intent.getIntExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.FILES_RES_ID", 0);
                            final int titlesResourceId = intent.getIntExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.TITLES_RES_ID", 0);
                            final int descriptionsResourceId = intent.getIntExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                            final int trackTypesResourceID = intent.getIntExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                            // The file name for the optional save comes from the same FILENAME
                            // extra that LOAD uses.
                            filename = intent.getStringExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.FILENAME");
                            // A save is only requested when the filename is not empty. A null
                            // filename still reads the flag, and savePlaylist then rejects it with
                            // ERROR_SAVING.
                            if(!("".equals(filename))){
                                save=intent.getBooleanExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                            }
                            final String[] fileArray = contextResources.getStringArray(filesResourceId);
                            final String[] titleArray = contextResources.getStringArray(titlesResourceId);
                            final String[] descriptionArray = contextResources.getStringArray(descriptionsResourceId);
                            final String[] trackTypeArray = contextResources.getStringArray(trackTypesResourceID);
                            /**
                             * read metadata from currentPlaylist
                             */
                            playlistExpander.description = expandingPlaylist.description;
                            playlistExpander.artwork = expandingPlaylist.artwork;
                            playlistExpander.author = expandingPlaylist.author;
                            playlistExpander.source = expandingPlaylist.source;
                            // The four arrays come from the resource ids given as extras. Each id
                            // defaults to 0 when its extra is missing.
                            expandedPlaylist= playlistExpander.addTracks(fileArray, titleArray, descriptionArray, trackTypeArray).build();
                        }
                    }
                }
                else { // no currentPlaylist indicates error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Checked after build because the builder can be cancelled from onStartCommand or
                // onDestroy while tracks are added.
                if (playlistExpander != null && playlistExpander.isCancelled()) { // cancel expanding
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandingPlaylist.id);
                } else {
                    // A null result also covers getResources returning null, when no builder ran
                    // for this intent.
                    if (expandedPlaylist != null) {
                        // EXPANDED is stored before AudioService.onPlaylistExpanded and the
                        // broadcast run.
                        setStatus(PlaylistStatus.EXPANDED);
                        // This receives the playlist as it was before expansion, and is called
                        // before currentPlaylist is switched to the expanded one.
                        AudioService.onPlaylistExpanded(expandingPlaylist);
                        if (expandedPlaylist != null) { // broadcast playlist
                            final Intent resultIntent = new Intent();
                            resultIntent.setAction("com.alratec.inc.canto.de.canario.timbrado.Audio192090.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist; //only one more use after this
                            // The broadcast carries only the id; listeners read the expanded
                            // playlist through getCurrentPlaylist.
                            resultIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(resultIntent);
                        }
                        // Saving comes after the EXPANDED broadcast, so listeners see EXPANDED and
                        // then SAVING followed by SAVED or ERROR_SAVING.
                        if(save){
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else { // error on expanding
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // The error names the source playlist's id, so listeners can tell which
                        // playlist failed to expand.
                        broadcastError(null, expandingPlaylistID);
                    }
                }
            }
            else if ("com.alratec.inc.canto.de.canario.timbrado.Audio192090.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is stored here and again inside savePlaylist; while it holds, onDestroy
                // leaves the loader field alone.
                setStatus(PlaylistStatus.SAVING);
                final String filename= intent.getStringExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.FILENAME");
                // Writes whatever currentPlaylist holds now: the last LOAD or EXPAND result, or
                // what setCurrentPlaylist stored.
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.alratec.inc.canto.de.canario.timbrado.Audio192090.PlaylistManager.action.CANCEL".equals(action)) { // handled in onStartCommand
            }
        }
    }

    /**
     * run from a background thread, it opens a PlaylistLoader and returns a playlist instance
     * or signals that playlist is not up to date or not found
     *
     * @return the loaded playlist, or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs){
        Playlist playlist=null;
        // Stored in the field before load runs, so a CANCEL in onStartCommand or onDestroy can
        // reach this loader mid-read.
        playlistLoader = new Playlist.PlaylistLoader();
        if(null != playlistLoader) {
            try {
                // The clock is read before the file, so the read time does not add to the measured
                // age.
                long timeNow=System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // On cancel, no playlist is returned and the status set here stays LOADING;
                // a failure sets ERROR_LOADING. onHandleIntent then decides between cancelled and
                // not loaded.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long messageAge=timeNow - playlistLoader.timestamp;
                    // A non-positive maximum accepts any age. A negative age, meaning a timestamp
                    // later than timeNow, counts as stale. For example, with a maximum of
                    // 86400000, a file written 90000000 ms before timeNow is STALE.
                    if(maxAgeMillisecs <= 0 || (messageAge >=0 && messageAge <= maxAgeMillisecs)) {
                        // A stale file returns null even though it was read without error.
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent's cancel check and
                        // before currentPlaylist is set.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        // STALE leaves the result null, so onHandleIntent reports
                        // PLAYLIST_NOT_LOADED with STATUS STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    // A cancelled load that has not failed sets no status here, so LOADING
                    // remains.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file gives NOT_FOUND and a null result; unless a cancel was flagged,
                // onHandleIntent then sends PLAYLIST_NOT_LOADED with that status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                // Any other read error gives ERROR_LOADING; the trace is only printed.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null for every outcome except FRESH.
        return playlist;
    }

    /**
     * might run from a background thread, it opens a PlaylistLoader and writes the playlist to a file
     */
    private void savePlaylist(Playlist playlist, String filename){
        // Reached with a null playlist, a null or empty filename, or after an IOException. Each
        // case ends in ERROR_SAVING and an ERROR broadcast.
        if ((playlist != null) && (filename != null) && !("".equals(filename))) { // save it
            // Set again because EXPAND reaches this method straight from EXPANDED, without passing
            // through the SAVE branch.
            setStatus(PlaylistStatus.SAVING);
            // This replaces the field used for loading, so onDestroy treats it as a save while the
            // status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(null == playlistLoader) {
                return;
            }
            try {
                // An IOException here skips SAVED and its broadcast and falls through to
                // ERROR_SAVING below.
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent resultIntent = new Intent();
                resultIntent.setAction("com.alratec.inc.canto.de.canario.timbrado.Audio192090.PlaylistManager.broadcast.PLAYLIST_SAVED");
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                resultIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(resultIntent);
                // Returning early keeps the error steps below for bad input or a failed write
                // only.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The filename is sent when it is not null, so receivers can tell which save failed.
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus){
        // Every status change in this class goes through here, which keeps the field and the
        // stored copy in step.
        status=newStatus;
        // The status is stored as well as kept in the field, so the static helpers can read it
        // from any ContextWrapper without a service instance. Mode 0 is MODE_PRIVATE. commit
        // writes synchronously, so a reader sees the new value as soon as this returns. The stored
        // value stays after the service stops, until the next setStatus.
        final SharedPreferences managerStatusStore=getSharedPreferences("com.alratec.inc.canto.de.canario.timbrado.Audio192090.PlaylistManager", MODE_PRIVATE);
        final SharedPreferences.Editor editor;
        if(null != managerStatusStore && null != (editor=managerStatusStore.edit())){
            editor.putString("STATUS", newStatus.name());
            editor.commit();
        }
    }
    /**
     * Reads what setStatus last committed, even from an earlier run of the process, and gives
     * UNKNOWN only when nothing was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper){
        PlaylistStatus storedStatus=PlaylistStatus.UNKNOWN;
        // Uses the same preferences name and mode as setStatus, so it reads what any instance
        // wrote.
        final SharedPreferences managerStatusStore=contextWrapper.getSharedPreferences("com.alratec.inc.canto.de.canario.timbrado.Audio192090.PlaylistManager", Context.MODE_PRIVATE);
        if(null != managerStatusStore && managerStatusStore.contains("STATUS")) {
            // Stored names must match PlaylistStatus constants; valueOf throws
            // IllegalArgumentException for any other string.
            storedStatus=PlaylistStatus.valueOf(managerStatusStore.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return storedStatus;
    }

    /**
     * playlist will run from a static instance.
     * this method informs if playlist is being expanded.
     *
     * @return boolean true if playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper contextWrapper){
        // Needs no running service, since it reads only the stored status.
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * playlist will run from a static instance.
     * this method informs if playlist is being loaded or is being expanded.
     *
     * @return boolean true if playlist is being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){
        // One read of the store, so both comparisons test the same value.
        PlaylistStatus managerStatus=getStatus(contextWrapper);
        return managerStatus == PlaylistStatus.LOADING || managerStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * playlist will run from a static instance.
     * this method informs if playlist is being saved or expanded.
     *
     * @return boolean true if playlist is being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper){
        // SAVED and EXPANDED, the states after those steps finish, give false.
        PlaylistStatus managerStatus=getStatus(contextWrapper);
        return managerStatus == PlaylistStatus.SAVING || managerStatus == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename){
        // The action matches the LOAD branch of onHandleIntent, and the class makes the intent
        // explicit for this service.
        final Intent loadIntent= new Intent("com.alratec.inc.canto.de.canario.timbrado.Audio192090.PlaylistManager.action.LOAD", null, context, Audio192090_PlaylistManager.class);
        loadIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.FILENAME", filename);
        // The long literal matters: an int 0 would be stored as an Integer, and getLongExtra would
        // then fall back to its 86400000 default.
        loadIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return loadIntent;
    }

    private void broadcastError(final String filename, final String playlistID){
        // STATUS is always sent. FILENAME and PLAYLIST_ID are added only when not null, so
        // receivers must allow them to be absent.
        final Intent resultIntent = new Intent();
        resultIntent.setAction("com.alratec.inc.canto.de.canario.timbrado.Audio192090.PlaylistManager.broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS is the current field value, so it names the step that failed or was cancelled,
        // for example ERROR_SAVING or CANCELLED_EXPANDING.
        resultIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.STATUS", status.name());
        if(null != filename) resultIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.FILENAME", filename);
        if(null != playlistID) resultIntent.putExtra("com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        // Sent locally only; receivers must register with LocalBroadcastManager to get it.
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * The extra names do not start with this prefix, so it cannot be used to match them.
     */
    public static String getActionPrefix() {
        // Every action and broadcast name in this class starts with this prefix.
        return  "com.alratec.inc.canto.de.canario.timbrado.Audio192090.PlaylistManager.";
    }
}
