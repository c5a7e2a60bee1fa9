/*
 * Serializable record of one cached track: its file name, whether that file is complete, its
 * download or playback state and a position.
 */
package com.alratec.inc.canto.de.canario.timbrado;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap. fileName is the name of the downloaded file in the cache
 * directory, and cached is set once that file is complete.
 */
public class CacheItem implements Serializable {
    /**
     * A fixed version id lets entries written earlier be read back while the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    public enum CacheItemState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean cached;
    public String fileName;
    public CacheItemState state = CacheItemState.NONE;
    /** Playback position of the track. */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
