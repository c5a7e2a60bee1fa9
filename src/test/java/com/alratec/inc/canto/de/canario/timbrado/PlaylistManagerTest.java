/*
 * Exercises the four playlist manager services, Audio192080, Audio192083, Audio192085 and
 * Audio192090, through their EXPAND, SAVE, LOAD and CANCEL actions, and checks their local
 * broadcasts, status and current playlist. Each manager is subclassed to read track arrays from
 * the static arrays table instead of real resources. tracks fills that table, intent builds an
 * action whose resource ids 1 to 4 point into it, and shell is set as the static current playlist
 * before EXPAND. A local HttpServer serves M3U lists, one of them held open by two latches so that
 * a CANCEL can arrive mid-download. arrays and the managers' current playlists are static and
 * shared, so each test sets them before building a manager.
 */
package com.alratec.inc.canto.de.canario.timbrado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * PREFIX plus a screen number gives each manager's namespace, for example PREFIX + "90" +
     * ".PlaylistManager.action.EXPAND".
     */
    static final String EXTRA = "com.alratec.inc.canto.de.canario.timbrado.PlaylistManager.extra.";
    static final String PREFIX = "com.alratec.inc.canto.de.canario.timbrado.Audio1920";
    /**
     * Track arrays by fake resource id 1-4 (files, titles, descriptions, types); the screens'
     * R.array track lists come with the screens.
     */
    static final String[][] arrays = new String[5][];

    static Resources withArrays(Resources base) {
        // Only ids 1 to 4 are served from arrays. Id 0, ids past the table and real R.array ids
        // fall through to the base resources, so getStringArray(2) returns the titles while
        // getStringArray(5) goes to the base.
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return id > 0 && id < arrays.length ? arrays[id] : super.getStringArray(id);
            }
        };
    }

    /**
     * The four subclasses change only getResources, so each manager's own logic runs unchanged
     * over the fake track arrays; being static nested classes, they can be built without a test
     * instance.
     */
    public static class Manager80 extends Audio192080_PlaylistManager {
        @Override
        public Resources getResources() {
            return withArrays(super.getResources());
        }
    }

    public static class Manager83 extends Audio192083_PlaylistManager {
        @Override
        public Resources getResources() {
            return withArrays(super.getResources());
        }
    }

    public static class Manager85 extends Audio192085_PlaylistManager {
        @Override
        public Resources getResources() {
            return withArrays(super.getResources());
        }
    }

    public static class Manager90 extends Audio192090_PlaylistManager {
        @Override
        public Resources getResources() {
            return withArrays(super.getResources());
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private HttpServer server;
    private String url;
    /**
     * requested opens when the slow list is first requested, and release lets that request answer;
     * cancelStopsARunningExpand waits on the first, sends CANCEL, then opens the second.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", exchange -> reply(exchange,
                "#EXTM3U\n#EXTINF:-1,Radio\nhttp://127.0.0.1:9/live\n#EXTINF:5,Song\nhttp://127.0.0.1:9/song.mp3\nb.wav\n"));
        server.createContext("/slow.m3u", exchange -> {
            requested.countDown();
            try {
                // The handler blocks for up to 5 s; an interrupt is rethrown as IOException
                // because that is the only checked exception the handler may throw.
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            reply(exchange, "c.wav\nd.wav\n");
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        // Five broadcasts for each of four managers make 20 actions in the filter.
        for (String screen : new String[] {"80", "83", "85", "90"}) {
            for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(PREFIX + screen + ".PlaylistManager.broadcast." + broadcast);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Releasing first lets a slow handler that is still waiting return, so the server can stop
        // at once.
        release.countDown();
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        // The exact byte length is sent in the headers, and closing the body ends the exchange.
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /**
     * The playlist shell the screens hand to the manager before EXPAND.
     */
    private Playlist shell(String screen) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // The id's "Audio1920" + screen part matches the manager's folder, which the expand test
        // reads back as "Audio192090"; the other metadata set here is expected to survive
        // expansion unchanged.
        builder.id = "Audio1920" + screen + "/playlist_test";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.description = "Songs";
        builder.artwork = "cover.png";
        builder.author = "Author";
        return builder.build();
    }

    private static Intent intent(String screen, String action, String filename) {
        Intent intent = new Intent(PREFIX + screen + ".PlaylistManager.action." + action);
        intent.putExtra(EXTRA + "FILES_RES_ID", 1);
        intent.putExtra(EXTRA + "TITLES_RES_ID", 2);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4);
        // With SAVE_AFTER_EXPANDING set, an EXPAND also writes FILENAME, so PLAYLIST_SAVED follows
        // PLAYLIST_EXPANDED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent.putExtra(EXTRA + "FILENAME", filename);
    }

    private static void tracks(String... filesThenTypes) {
        // The first half of the arguments are files and the second half their types.
        // tracks("a.wav", url + "/list.m3u", "asset", "playlist") gives n = 2, files [a.wav,
        // list], titles "Title 0" and "Title 1", and types [asset, playlist]. With an odd count, n
        // rounds down and the last argument is ignored.
        int n = filesThenTypes.length / 2;
        for (int i = 1; i <= 4; i++) {
            arrays[i] = new String[n];
        }
        for (int i = 0; i < n; i++) {
            arrays[1][i] = filesThenTypes[i];
            arrays[2][i] = "Title " + i;
            arrays[3][i] = "Description " + i;
            arrays[4][i] = filesThenTypes[n + i];
        }
    }

    private Intent broadcast(String screen, String name) {
        // Idles first so that pending broadcasts are delivered, then returns the first match
        // rather than the latest, and leaves received as it is.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent : received) {
            if (intent.getAction().equals(PREFIX + screen + ".PlaylistManager.broadcast." + name)) {
                return intent;
            }
        }
        // Failing with the whole received list shows which broadcasts did arrive instead.
        throw new AssertionError("no " + name + " in " + received);
    }

    @Test
    public void expandTurnsTheM3uEntryIntoTracksAndSaves() {
        // The asset stays as item 0 and the M3U entry is replaced by its three tracks, which gives
        // the four items checked below.
        tracks("a.wav", url + "/list.m3u", "asset", "playlist");
        Audio192090_PlaylistManager.setCurrentPlaylist(shell("90"));
        Manager90 manager = Robolectric.buildService(Manager90.class).create().get();
        manager.onHandleIntent(intent("90", "EXPAND", "Audio192090_playlist.json"));

        assertEquals("Audio192090/playlist_test", broadcast("90", "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        broadcast("90", "PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, Audio192090_PlaylistManager.getStatus(manager));
        assertTrue(app.getFileStreamPath("Audio192090_playlist.json").exists());
        Playlist expanded = Audio192090_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.size());
        assertEquals("Audio192090", expanded.folder);
        assertEquals("Radio", expanded.getItem(1).title);
        assertTrue(expanded.getItem(1).type.isStream());
        assertTrue(expanded.getItem(2).isAudioTrack() && expanded.getItem(3).isAsset());
        assertEquals("Author", expanded.author);
    }

    @Test
    public void loadIsFreshStaleOrNotFound() throws InterruptedException {
        Audio192090_PlaylistManager.setCurrentPlaylist(PlaylistTest.playlist(2));
        Audio192090_PlaylistManager manager = Robolectric.buildService(Audio192090_PlaylistManager.class).create().get();
        // SAVE writes the current two-track playlist, which is then cleared so that the following
        // LOAD has to read it back from the file.
        manager.onHandleIntent(intent("90", "SAVE", "saved.json"));
        broadcast("90", "PLAYLIST_SAVED");
        Audio192090_PlaylistManager.setCurrentPlaylist(null);

        manager.onHandleIntent(intent("90", "LOAD", "saved.json"));
        broadcast("90", "PLAYLIST_LOADED");
        assertEquals(PlaylistStatus.FRESH, Audio192090_PlaylistManager.getStatus(manager));
        assertEquals(2, Audio192090_PlaylistManager.getCurrentPlaylist().size());

        // After 20 ms the saved file is older than the 10 ms MAX_AGE_MILLISECS, so LOAD reports
        // STALE instead of loading.
        Thread.sleep(20);
        manager.onHandleIntent(intent("90", "LOAD", "saved.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", broadcast("90", "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // Needed because broadcast returns the first match, so without the clear the earlier STALE
        // would be found again instead of NOT_FOUND.
        received.clear();
        manager.onHandleIntent(intent("90", "LOAD", "missing.json"));
        assertEquals("NOT_FOUND", broadcast("90", "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsARunningExpand() throws Exception {
        tracks(url + "/slow.m3u", "playlist");
        Audio192090_PlaylistManager.setCurrentPlaylist(shell("90"));
        final Manager90 manager = Robolectric.buildService(Manager90.class).create().get();
        // onHandleIntent blocks while the slow list waits on release, so EXPAND runs on its own
        // thread while the test thread sends CANCEL.
        Thread job = new Thread(() -> manager.onHandleIntent(intent("90", "EXPAND", "cancelled.json")));
        job.start();
        // Waiting for the request makes the CANCEL arrive while the download is in progress.
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        manager.onStartCommand(new Intent(PREFIX + "90.PlaylistManager.action.CANCEL"), 0, 2);
        release.countDown();
        job.join(5000);

        assertEquals("CANCELLED_EXPANDING", broadcast("90", "ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio192090_PlaylistManager.getStatus(manager));
        // A cancelled EXPAND must not write its file even though saving was requested.
        assertTrue(!app.getFileStreamPath("cancelled.json").exists());
    }

    @Test
    public void unreadableListIsAnExpandError() {
        // The server has no such context, so the list download fails and EXPAND reports
        // ERROR_EXPANDING.
        tracks(url + "/missing.m3u", "playlist");
        Audio192090_PlaylistManager.setCurrentPlaylist(shell("90"));
        Manager90 manager = Robolectric.buildService(Manager90.class).create().get();
        manager.onHandleIntent(intent("90", "EXPAND", "unreadable.json"));
        assertEquals("ERROR_EXPANDING", broadcast("90", "ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    /**
     * In each manager: a saved file that is not a playlist is a load error, and a CANCEL that
     * comes before an EXPAND is reported once, as cancelled.
     */
    @Test
    public void unreadableSaveAndCancelAheadOfExpandEndInTheirOwnStatus() throws IOException {
        // The file goes into the app's private files directory, and all four managers load it in
        // turn.
        OutputStream corrupt = app.openFileOutput("corrupt.json", Context.MODE_PRIVATE);
        corrupt.write("not a playlist".getBytes("UTF-8"));
        corrupt.close();
        tracks("a.wav", "asset");
        Audio192080_PlaylistManager.setCurrentPlaylist(shell("80"));
        Manager80 m80 = Robolectric.buildService(Manager80.class).create().get();
        loadThenCancelThenExpand("80", m80, m80::onHandleIntent);
        Audio192083_PlaylistManager.setCurrentPlaylist(shell("83"));
        Manager83 m83 = Robolectric.buildService(Manager83.class).create().get();
        loadThenCancelThenExpand("83", m83, m83::onHandleIntent);
        Audio192085_PlaylistManager.setCurrentPlaylist(shell("85"));
        Manager85 m85 = Robolectric.buildService(Manager85.class).create().get();
        loadThenCancelThenExpand("85", m85, m85::onHandleIntent);
        Audio192090_PlaylistManager.setCurrentPlaylist(shell("90"));
        Manager90 m90 = Robolectric.buildService(Manager90.class).create().get();
        loadThenCancelThenExpand("90", m90, m90::onHandleIntent);
    }

    private void loadThenCancelThenExpand(String screen, Service manager, Consumer<Intent> handle) {
        // Clearing makes each manager's broadcasts checked on their own.
        received.clear();
        handle.accept(intent(screen, "LOAD", "corrupt.json"));
        assertEquals("ERROR_LOADING", broadcast(screen, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // CANCEL is sent while nothing is running, ahead of the EXPAND it is expected to stop.
        manager.onStartCommand(new Intent(PREFIX + screen + ".PlaylistManager.action.CANCEL"), 0, 2);
        handle.accept(intent(screen, "EXPAND", "never.json"));
        shadowOf(Looper.getMainLooper()).idle();
        List<String> errors = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().endsWith(".broadcast.ERROR")) {
                errors.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        // Exactly one ERROR is allowed across the failed LOAD, the CANCEL and the EXPAND, so the
        // LOAD failure must come only as PLAYLIST_NOT_LOADED and the cancel must be reported once.
        assertEquals(Arrays.asList("CANCELLED_EXPANDING"), errors);
    }

    /**
     * The other three managers, each through its own names: EXPAND with save, then LOAD.
     */
    @Test
    public void otherManagersExpandSaveAndLoad() {
        // An asset and a file entry need no download, so expansion keeps exactly two tracks.
        tracks("a.wav", "/sdcard/b.mp3", "asset", "file");
        Audio192080_PlaylistManager.setCurrentPlaylist(shell("80"));
        Manager80 m80 = Robolectric.buildService(Manager80.class).create().get();
        expandAndLoad("80", m80::onHandleIntent);
        checkExpanded(Audio192080_PlaylistManager.getCurrentPlaylist());

        Audio192083_PlaylistManager.setCurrentPlaylist(shell("83"));
        Manager83 m83 = Robolectric.buildService(Manager83.class).create().get();
        expandAndLoad("83", m83::onHandleIntent);
        checkExpanded(Audio192083_PlaylistManager.getCurrentPlaylist());

        Audio192085_PlaylistManager.setCurrentPlaylist(shell("85"));
        Manager85 m85 = Robolectric.buildService(Manager85.class).create().get();
        expandAndLoad("85", m85::onHandleIntent);
        checkExpanded(Audio192085_PlaylistManager.getCurrentPlaylist());
    }

    private void expandAndLoad(String screen, Consumer<Intent> manager) {
        // Each manager saves and loads a file named after its own screen, so the managers never
        // read one another's files.
        manager.accept(intent(screen, "EXPAND", "Audio1920" + screen + "_playlist.json"));
        broadcast(screen, "PLAYLIST_EXPANDED");
        broadcast(screen, "PLAYLIST_SAVED");
        manager.accept(intent(screen, "LOAD", "Audio1920" + screen + "_playlist.json"));
        // The loaded playlist must carry the shell's id for that screen.
        assertEquals("Audio1920" + screen + "/playlist_test", broadcast(screen, "PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    private static void checkExpanded(Playlist playlist) {
        assertEquals(2, playlist.size());
        // "Title 1" is the second entry tracks generated, which shows that order is kept; the
        // other checks show that the shell's metadata survives the save and load.
        assertEquals("Title 1", playlist.getItem(1).title);
        assertEquals("Songs", playlist.description);
        assertEquals("cover.png", playlist.artwork);
        assertEquals(Playlist.PlaylistSource.AUTOMATIC, playlist.source);
    }
}
