/*
 * Reads artist, album and year once, from a retriever whose data source the caller has already
 * set; the retriever is not stored.
 */
package com.alratec.inc.canto.de.canario.timbrado;

import android.media.MediaMetadataRetriever;

/**
 * A track's tags; a tag the file lacks is null.
 */
class TrackInfo {
    String artist;
    String album;
    String year;

    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        // The year is kept as the raw tag string, not as a number.
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
