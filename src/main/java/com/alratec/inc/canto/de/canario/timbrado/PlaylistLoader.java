/*
 * Declares only the nested callback through which a cache state change is reported for one item
 * string.
 */
package com.alratec.inc.canto.de.canario.timbrado;

/**
 * Marks a service that keeps the state of playlist items and reports its changes.
 */
public interface PlaylistLoader {

    interface StatusListener {
        void onStatusChanged(String item, CacheItem.CacheItemState status);
    }
}
