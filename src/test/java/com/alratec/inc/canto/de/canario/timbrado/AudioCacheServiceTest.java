/*
 * Exercises AudioCacheService and the worker services it starts (FileDownloader, AudioCacheSaver,
 * AudioCacheLoader) against a loopback HttpServer, and follows progress through local broadcasts.
 * Robolectric only records started services, so runNext builds each requested worker from the
 * captured intent. await polls, idling the main looper, until a broadcast name appears in
 * received. The /slow.mp3 handler blocks partway through the body on the release latch, so the
 * cancel test can act while a download is in flight. tearDown opens that latch before destroying
 * services, so no handler thread stays blocked.
 */
package com.alratec.inc.canto.de.canario.timbrado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Downloads through AudioCacheService and its worker services against a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by actions and extras; it is stripped from received broadcast actions.
     */
    private static final String P = "com.alratec.inc.canto.de.canario.timbrado.";

    /**
     * Opened by the cancel test or by tearDown to let the blocked slow response finish.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counted down once the slow handler has flushed its first part, so the download is known to
     * be mid-transfer.
     */
    private final CountDownLatch paused = new CountDownLatch(1);
    /**
     * Filled by the receiver on the main looper and read by await on the test thread between
     * idles.
     */
    private final List<String> received = new ArrayList<>();
    private final List<ServiceController<?>> workers = new ArrayList<>();
    private HttpServer server;
    private String base;
    private Application app;
    private ServiceController<AudioCacheService> acs;
    /**
     * Incremented for each command, so every startCommand to the service gets a distinct id.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        // Clears the LocalBroadcastManager singleton so receivers registered by earlier tests do
        // not carry over.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ok.mp3", ex -> send(ex, 200, "audio/mpeg", 1000, 0));
        server.createContext("/page", ex -> send(ex, 200, "text/html; charset=utf-8", 100, 0));
        server.createContext("/missing.mp3", ex -> send(ex, 404, "audio/mpeg", 100, 0));
        // The body is 5 << 20 bytes, and the handler pauses after (2 << 20) + 1 bytes.
        server.createContext("/slow.mp3", ex -> send(ex, 200, "audio/mpeg", 5 << 20, (2 << 20) + 1));
        // A thread pool keeps the blocked slow handler from holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
                "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.SAVED",
                "AudioCacheLoader.broadcast.LOADED", "FileDownloader.broadcast.CANCELLED"}) {
            filter.addAction(P + action);
        }
        // Every category an intent carries must be in the filter, so intents sent with the default
        // category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction().substring(P.length()));
            }
        }, filter);
        // Only created here; each test delivers its own commands through start or startCommand.
        acs = Robolectric.buildService(AudioCacheService.class).create();
    }

    @After
    public void tearDown() {
        // The latch is released first so a paused handler can complete before the services and the
        // server go away.
        release.countDown();
        workers.forEach(ServiceController::destroy);
        acs.destroy();
        server.stop(0);
    }

    /** Answers with length zero bytes; with pauseAt it stops there until the test releases it. */
    private void send(HttpExchange ex, int code, String type, int length, int pauseAt) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // The fixed length is announced before the body, so the client sees a Content-Length
        // header.
        ex.sendResponseHeaders(code, length);
        try (OutputStream out = ex.getResponseBody()) {
            byte[] body = new byte[length];
            if (pauseAt > 0) {
                // With pauseAt 0 this branch is skipped and the whole body goes out in one write.
                out.write(body, 0, pauseAt);
                out.flush();
                paused.countDown();
                release.await();
            }
            out.write(body, pauseAt, length - pauseAt);
        } catch (InterruptedException e) {
            // The interrupt is rethrown as IOException so it fits the handler's signature.
            throw new IOException(e);
        }
    }

    private void start(String action, String uri, PendingIntent autoplay) {
        // Autoplay extras are added only when a PendingIntent is given.
        Intent intent = new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri);
        if (autoplay != null) {
            intent.putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
        }
        acs.withIntent(intent).startCommand(0, ++startId);
    }

    /** Starts the service AudioCacheService asked for, as the system would. */
    private <T extends Service> ServiceController<T> runNext(Class<T> type) {
        // This takes the next recorded start request; the class check fails the test if the
        // service asked for a different worker.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Each worker is kept so tearDown can destroy it.
        ServiceController<T> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        workers.add(controller);
        return controller;
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 2000 times at 10 ms, about 20 s, idling the main looper so broadcasts are
        // delivered; the final assert fails if the condition never held.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private String download(String uri, PendingIntent autoplay) throws InterruptedException {
        start("DOWNLOAD", uri, autoplay);
        runNext(FileDownloader.class);
        // Returns only after DOWNLOADED arrives, giving the path the service reports for the URI.
        await(() -> received.contains("AudioCache.broadcast.DOWNLOADED"));
        return acs.get().getFilePath(uri);
    }

    private int autoplaysSent() {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Counts the broadcasts recorded with the autoplay PendingIntent's action.
            count += "test.PLAY".equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void downloadWritesFileMarksItAndSavedMapLoadsBack() throws Exception {
        String uri = base + "/ok.mp3";
        String path = download(uri, null);

        // The file holds exactly the 1000 bytes the server sent.
        assertEquals(1000, new File(path).length());
        assertTrue(path.startsWith(acs.get().cacheMap.getDirectory()));
        assertTrue(acs.get().getCacheItem(uri).cached);

        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "test_cache.dat");
        acs.withIntent(save).startCommand(0, ++startId);
        // The save and load steps each run in their own worker, started from the intent
        // AudioCacheService issued.
        runNext(AudioCacheSaver.class);
        await(() -> received.contains("AudioCache.broadcast.SAVED"));
        Intent load = new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "test_cache.dat");
        acs.withIntent(load).startCommand(0, ++startId);
        runNext(AudioCacheLoader.class);
        await(() -> received.contains("AudioCacheLoader.broadcast.LOADED"));

        AudioCacheMap loaded = AudioCacheService.getMap("test_cache.dat");
        // The loaded map is a separate object that holds the same entry and path.
        assertNotSame(acs.get().cacheMap, loaded);
        assertTrue(loaded.hasItem(uri));
        assertEquals(path, loaded.getFilePath(uri));
    }

    @Test
    public void autoplaySentWhenDownloadedAndWhenAlreadyInCache() throws Exception {
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        download(base + "/ok.mp3", play);
        assertEquals(1, autoplaysSent());

        // A second download of a cached URI is answered directly: ALREADY_IN_CACHE, autoplay
        // again, and no worker started.
        start("DOWNLOAD", base + "/ok.mp3", play);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(received.contains("AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertEquals(2, autoplaysSent());
        assertNull(shadowOf(app).getNextStartedService());
        // the shortcut leaves no "Downloading" notification behind
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void cancelStopsDownloadAndBroadcastsCancelledOnce() throws Exception {
        String uri = base + "/slow.mp3";
        start("DOWNLOAD", uri, null);
        ServiceController<FileDownloader> downloader = runNext(FileDownloader.class);
        // Waits until the response is paused mid-body, so cancelling hits a running download.
        assertTrue(paused.await(10, TimeUnit.SECONDS));

        acs.get().cancelDownload(uri);
        // cancelDownload issues a new start request; it is delivered to the running downloader,
        // which must stop itself.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        // Lets the server finish so the download thread can observe the cancel.
        release.countDown();
        await(() -> received.contains("FileDownloader.broadcast.CANCELLED"));
        // the worker also gets the cancel request before the system destroys the service
        Looper worker = ReflectionHelpers.getField(downloader.get(), "mServiceLooper");
        // Running the worker looper delivers the queued cancel request there too, and CANCELLED
        // must still be broadcast only once.
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.stream().filter("FileDownloader.broadcast.CANCELLED"::equals).count());
        assertEquals(CacheItem.CacheItemState.CANCELLED, acs.get().getCacheItem(uri).state);
        // The partial file is removed.
        assertFalse(new File(acs.get().getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesFileAndEntry() throws Exception {
        String uri = base + "/ok.mp3";
        String path = download(uri, null);

        // Delete starts no worker; the service handles it directly.
        start("DELETE", uri, null);
        await(() -> received.contains("AudioCache.broadcast.DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(acs.get().hasItem(uri));
    }

    @Test
    public void htmlPageOrErrorStatusEndsInError() throws Exception {
        // One URI answers with an HTML content type and the other with status 404; both must end
        // in ERROR with no cached file. received is cleared so each round waits for its own error.
        for (String uri : new String[] {base + "/page", base + "/missing.mp3"}) {
            received.clear();
            start("DOWNLOAD", uri, null);
            runNext(FileDownloader.class);
            await(() -> received.contains("AudioCache.broadcast.ERROR"));
            CacheItem item = acs.get().getCacheItem(uri);
            assertEquals(CacheItem.CacheItemState.ERROR, item.state);
            assertFalse(item.cached);
            assertFalse(new File(acs.get().getFilePath(uri)).exists());
        }
    }
}
