/*
 * Caching follows whether the storage is available, and queued downloads are always allowed to
 * restart.
 */
package com.alratec.inc.canto.de.canario.timbrado;

/**
 * The download cache's settings.
 */
final class CacheSettings {
    private CacheSettings() {
    }

    /**
     * Downloaded tracks are kept and played from the cache while its storage is there.
     */
    static boolean isCachingEnabled() {
        return StorageHelper.isAvailable();
    }

    /**
     * Downloads left queued are started again.
     */
    static boolean isAutoDownloadEnabled() {
        return true;
    }
}
