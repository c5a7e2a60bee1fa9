/*
 * The only method receives the whole TrackInfo, not separate tags.
 */
package com.alratec.inc.canto.de.canario.timbrado;

/**
 * Receives a track's tags on the main thread; null when they could not be read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
