/*
 * Runnable that opens dialog 2 for one item using only its title and description, after removing
 * dialog 3 and dropping the pending task and item.
 */
package com.alratec.inc.canto.de.canario.timbrado;

final class Audio192080_BasicTrackInfo implements Runnable {
    final Audio192080 activity;
    final AudioItem item;

    Audio192080_BasicTrackInfo(Audio192080 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Fallback display with only title and description. Every other field is blanked so no earlier
     * track's values remain before dialog 2 opens.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The task and pending item are nulled, as the track-info listener also does when a result
        // arrives.
        this.activity.trackInfoTask = null;
        this.activity.pendingTrackItem = null;
        // Scroll offset resets to 0 for the new item.
        this.activity.trackInfoScrollY = 0;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
