/*
 * Reads the tags of the first given path in the background and passes a TrackInfo to the listener
 * on the main thread, or null when the retriever rejects the file.
 */
package com.alratec.inc.canto.de.canario.timbrado;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a local audio file, given by its path.
 */
class FileMetadataTask extends MetadataTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    FileMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(paths[0]);
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Released in every case, so the retriever's native resources are freed whether
            // reading worked or not.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
