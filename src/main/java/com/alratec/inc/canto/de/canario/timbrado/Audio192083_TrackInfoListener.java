/*
 * Final step of a track-info lookup in Audio192083: clears pendingTask and pendingItem, stores the
 * item's title and description with any artist, album and year, then swaps
 * DIALOG_GETTING_TRACK_INFO for DIALOG_TRACK_INFO.
 */
package com.alratec.inc.canto.de.canario.timbrado;

/**
 * Fills the track info fields for one item from a lookup result, then removes dialog 3 and shows
 * dialog 2.
 */
final class Audio192083_TrackInfoListener
    implements TrackInfoListener
{

    final Audio192083 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        activity.removeDialog(Audio192083.DIALOG_GETTING_TRACK_INFO);
        // Nulling these, as the basic runnable also does, leaves no pending request recorded once
        // the result shows.
        activity.pendingTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        // A null result clears artist, album and year, so values from an earlier item never
        // remain.
        if (info != null)
        {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here, whatever the result.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The flag and the scroll reset come before showDialog, so the dialog is built from the
        // new state.
        activity.showingTrackInfo = true;
        activity.trackInfoScrollY = 0;
        activity.showDialog(Audio192083.DIALOG_TRACK_INFO);
    }

    Audio192083_TrackInfoListener(Audio192083 audio, AudioItem item)
    {
        activity = audio;
        this.item = item;
    }
}
