/*
 * Turns a stream URL into the status page on the same host and port, fetches it in the background
 * with a browser user agent, and parses the body's seven comma-separated fields into a
 * ShoutcastInfo. The background step stores the url and an error code in fields. onPostExecute,
 * which runs after it, reads them to choose between onLoaded and onError.
 */
package com.alratec.inc.canto.de.canario.timbrado;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's status from the /7.html page of its Shoutcast server. The page's body
 * holds "currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 */
class MetadataFetchTask extends MetadataTask<String, ShoutcastInfo> {

    /**
     * Told on the main thread of the status, or of the failure for the stream url: -1 when the
     * page is no status page, -2 when it could not be read, -3 when the server answered an error.
     */
    interface LoadListener {
        void onLoaded(ShoutcastInfo info);

        void onError(String url, int errorCode);
    }

    // The page is one short line; a server that streams audio instead is not read to its end.
    private static final int MAX_PAGE_BYTES = 16384;

    private final LoadListener listener;
    private String url;
    private int errorCode;

    MetadataFetchTask(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // Shoutcast servers send the stream itself, not the page, to clients other than browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Checked before reading, so an error status never reaches the parser.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = -3;
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // The size is checked before each read, so up to MAX_PAGE_BYTES plus one buffer may be
            // kept; a cut-off page that lacks "</body>" then fails to parse and reports -1.
            while (page.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                page.write(buffer, 0, count);
            }
            ShoutcastInfo info = parse(page.toString("UTF-8"));
            if (info == null) {
                errorCode = -1;
            }
            return info;
        } catch (IOException e) {
            // A malformed URL, a refused connection and a read error all end here.
            errorCode = -2;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static ShoutcastInfo parse(String page) {
        String lowerCase = page.toLowerCase(Locale.US);
        // The tags are looked up in a lower-cased copy so that "<BODY>" matches too, while the
        // fields, and so the title, come from the original text.
        int start = lowerCase.indexOf("<body>");
        int end = lowerCase.indexOf("</body>");
        if (start < 0 || end < start) {
            return null;
        }
        // The song title is last and may itself hold commas.
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        // Fewer than six commas means the body is not a status line.
        if (fields.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // Kept untrimmed, unlike the numbers: "3,1,9,100,5,128,Band - Song, Live" yields 3
        // listeners, bitrate 128 and the title "Band - Song, Live".
        info.songTitle = fields[6];
        return info;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info != null) {
            listener.onLoaded(info);
        } else {
            listener.onError(url, errorCode);
        }
    }
}
