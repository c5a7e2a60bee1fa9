/*
 * Plain holder that a status parser fills field by field; songTitle starts as an empty string, not
 * null.
 */
package com.alratec.inc.canto.de.canario.timbrado;

/**
 * A live stream's status as its Shoutcast server reports it.
 */
final class ShoutcastInfo {
    /**
     * Shared by every caller of empty(). Its fields are mutable, so writing to them would change
     * the "no status" value everywhere.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    int currentListeners;
    /** Non-zero when the stream is online. */
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    String songTitle = "";

    /**
     * The instance that stands for "no status"; callers compare with it by identity.
     */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
