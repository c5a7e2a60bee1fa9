/*
 * Keeps per-URI cache state (download state, cached flag, progress, file name) in a concurrent
 * map. The first write for a URI creates its entry, while reads for unknown URIs fall back to
 * CacheItem.empty() without adding one. Only bare file names are stored, resolved against a fixed
 * external-storage directory, and new paths are built from the URI's hash and guessed name. save
 * writes the whole map with Java serialization; load reads it into a fresh map with no removal
 * callback, and merge folds one map into another.
 */
package com.alratec.inc.canto.de.canario.timbrado;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps track URIs to their CacheItem. Saved to and loaded from a file as a serialized map by
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater, so it may be read on their worker
 * threads while the service changes it.
 */
public class AudioCacheMap {
    /**
     * One shared instance with no removal callback.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public interface RemovalCallback {
        void onRemoved(String uri, String deletedFilename, boolean deleted);
    }

    RemovalCallback removalCallback;
    /**
     * Both listeners may be null; setStatus checks statusListener before calling it.
     */
    PlaylistLoader.StatusListener statusListener;

    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(RemovalCallback removalCallback) {
        this.removalCallback = removalCallback;
    }

    /**
     * Every setter goes through here, so setting anything on an unknown URI adds an entry; a null
     * uri throws NullPointerException because ConcurrentHashMap rejects null keys.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * A tracked URI need not have a downloaded file; hasItem checks that.
     */
    public boolean isTracked(String uri) {
        return uri != null && items.containsKey(uri);
    }

    /**
     * @return True if the file for this uri was downloaded.
     */
    public boolean hasItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        // Needs both the cached flag and a name: setCached(uri, true) without setFilePath still
        // gives false.
        return item != null && item.cached && item.fileName != null;
    }

    public CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        // Never returns null; a returned empty item is not stored, so writing to it does not
        // change this map.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheItemState getStatus(String uri) {
        return getItem(uri).state;
    }

    public void setStatus(String uri, CacheItem.CacheItemState state) {
        obtain(uri).state = state;
        if (statusListener != null) {
            // Called on the caller's thread, after the new state is stored.
            statusListener.onStatusChanged(uri, state);
        }
    }

    public void setCached(String uri, boolean cached) {
        obtain(uri).cached = cached;
    }

    public void setProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    /**
     * @return Full path of the uri's file, or null if it has none.
     */
    public String getFilePath(String uri) {
        String fileName = getItem(uri).fileName;
        // E.g. a stored name "t.mp3" gives getDirectory() followed by "/t.mp3".
        return fileName != null ? new File(getDirectory(), fileName).getAbsolutePath() : null;
    }

    /**
     * Only the name is kept; the file is expected in getDirectory().
     */
    public void setFilePath(String uri, String path) {
        // Any directory part of path is dropped: "/x/y/t.mp3" stores "t.mp3".
        obtain(uri).fileName = new File(path).getName();
    }

    public String getDirectory() {
        // Built afresh on each call from the current external storage root.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.alratec.inc.canto.de.canario.timbrado/cache/audio").getAbsolutePath();
    }

    /**
     * @return A path in getDirectory() named after the uri, prefixed with its hash so that
     * equal names from different places don't clash.
     */
    public String createFilePath(String uri) {
        // For a uri ending in /song.mp3 the name is the hex digits of uri.hashCode(), an
        // underscore and song.mp3; a null uri throws NullPointerException.
        String fileName = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
        return new File(getDirectory(), fileName).getAbsolutePath();
    }

    /**
     * Copies the entries of other into this map; other's entries replace equal keys.
     */
    public void merge(AudioCacheMap other) {
        // putAll copies references, so both maps then share the same CacheItem objects.
        items.putAll(other.items);
    }

    public void save(File file) throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
        try {
            // Serializes the ConcurrentHashMap itself, so every CacheItem must be Serializable for
            // this to succeed.
            out.writeObject(items);
        } finally {
            // Closing also flushes the written bytes, and runs even when writeObject throws.
            out.close();
        }
    }

    @SuppressWarnings("unchecked")
    public static AudioCacheMap load(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
        try {
            map.items.putAll((Map<String, CacheItem>) in.readObject());
        } catch (ClassNotFoundException | ClassCastException e) {
            // A missing class or a file holding another type both surface as IOException, so
            // callers handle one exception type.
            throw new IOException(e);
        } finally {
            in.close();
        }
        return map;
    }
}
