/*
 * Streams a GET response into a file after checking its status and content type, and reports
 * progress to a listener that can stop it midway. The checks come first, so a rejected response
 * throws before dest is opened. Once writing has started, any failure or stop removes the partial
 * file.
 */
package com.alratec.inc.canto.de.canario.timbrado;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Plain HTTP(S) GET of a URL into a file.
 */
public final class HttpDownloader {

    public interface ProgressListener {
        /** Bytes between two onProgress calls. */
        int getChunkSize();

        void setTotalBytes(long totalBytes);

        /** @return True to stop the download. */
        boolean onProgress(long bytes);
    }

    /**
     * Downloads url into dest. Error statuses and responses whose content type is in
     * unacceptableMimeTypes throw an IOException. A failed or stopped download leaves no file.
     *
     * @return True if the whole file was written, false if the listener stopped it.
     */
    public static boolean download(String url, File dest, String acceptHeader,
                                   Collection<String> unacceptableMimeTypes,
                                   ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Anything other than 200 throws, even another 2xx status such as 206.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters and case are dropped, so "Audio/MPEG; charset=x" is matched as
                // "audio/mpeg"; the collection's entries must be lower case.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + url);
                }
            }
            // Receives -1 when the server sends no length.
            listener.setTotalBytes(connection.getContentLength());

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(dest);
            boolean complete = false;
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                // The first report comes once chunk-size bytes are written, and each later one at
                // least that many bytes after the previous report, since one 8192-byte read can
                // overshoot. With 10000-byte chunks, the reports fall at 16384, 32768 and 49152.
                long nextProgress = listener.getChunkSize();
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (bytes >= nextProgress) {
                        if (listener.onProgress(bytes)) {
                            // Returning here still runs the finally below, which closes both
                            // streams and deletes the partial file because complete is still
                            // false.
                            return false;
                        }
                        nextProgress = bytes + listener.getChunkSize();
                    }
                }
                complete = true;
            } finally {
                in.close();
                out.close();
                if (!complete) {
                    dest.delete();
                }
            }
        } finally {
            // Runs even when a check above throws.
            connection.disconnect();
        }
        return true;
    }
}
