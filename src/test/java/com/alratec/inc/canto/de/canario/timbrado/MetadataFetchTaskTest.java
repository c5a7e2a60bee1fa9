/*
 * Runs MetadataFetchTask against a local HttpServer and checks either the ShoutcastInfo parsed
 * from a status page or the error it reports. The stream URL points at the server root with
 * ";stream.mp3", and the only served context is "/7.html" on the same host and port. The success
 * test therefore passes only if the task derives that page from the stream URL.
 */
package com.alratec.inc.canto.de.canario.timbrado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MetadataFetchTaskTest {
    private HttpServer server;
    private String streamUrl;
    private ShoutcastInfo loaded;
    private String failedUrl;
    private int errorCode;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back to build streamUrl.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The body holds comma-separated values: 12 current listeners, status 1, 40 peak, 100
            // max, 9 unique and bitrate 128. The song title follows and itself contains a comma,
            // so everything after the sixth comma must be kept as the title.
            byte[] page = "<html><head></head><body>12,1,40,100,9,128,Band - Song, live</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void fetch() throws Exception {
        MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.LoadListener() {
            @Override
            public void onLoaded(ShoutcastInfo info) {
                loaded = info;
            }

            @Override
            public void onError(String url, int code) {
                failedUrl = url;
                errorCode = code;
            }
        });
        // execute runs the request in the background, and get waits up to 10 s for it. Idling then
        // runs the completion step on the main looper, which calls the listener and fills the
        // fields.
        task.execute(streamUrl);
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsTheStatusPageOfTheStreamsServer() throws Exception {
        fetch();

        assertEquals(12, loaded.currentListeners);
        assertEquals(1, loaded.status);
        assertEquals(40, loaded.peakListeners);
        assertEquals(100, loaded.maxListeners);
        assertEquals(9, loaded.uniqueListeners);
        assertEquals(128, loaded.bitrate);
        assertEquals("Band - Song, live", loaded.getSongTitle());
        assertNull(failedUrl);
    }

    @Test
    public void reportsTheStreamWhenTheServerHasNoStatusPage() throws Exception {
        // Without the context the server answers the page request with a not-found reply.
        server.removeContext("/7.html");

        fetch();

        assertNull(loaded);
        assertEquals(streamUrl, failedUrl);
        // On failure only onError is called, with the original stream URL and the code -3.
        assertEquals(-3, errorCode);
    }
}
