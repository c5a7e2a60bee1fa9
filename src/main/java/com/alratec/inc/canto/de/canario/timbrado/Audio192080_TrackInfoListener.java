/*
 * Final step of a track-info lookup for one item: copies the result, with the item's title and
 * description, into the activity's fields, then opens dialog 2.
 */
package com.alratec.inc.canto.de.canario.timbrado;

final class Audio192080_TrackInfoListener implements TrackInfoListener {
    final Audio192080 activity;
    final AudioItem item;

    Audio192080_TrackInfoListener(Audio192080 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Dialog 3 is removed and the pending request cancelled before dialog 2 is shown. The fields
     * are filled first so the dialog fills its views from them.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.pendingTrackItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year empty rather than keeping an earlier item's
        // values.
        if(info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        // The shoutcast field is blanked on both paths; this listener never fills it.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.showingTrackInfo = true;
        // Scroll offset resets to 0 before the dialog opens.
        this.activity.trackInfoScrollY = 0;
        this.activity.showDialog(2);
    }
}
