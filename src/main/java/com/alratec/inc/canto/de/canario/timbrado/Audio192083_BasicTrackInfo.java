/*
 * Runnable for the fallback path of Audio192083: it closes DIALOG_GETTING_TRACK_INFO, drops
 * pendingTask and pendingItem, and opens DIALOG_TRACK_INFO from the item alone.
 */
package com.alratec.inc.canto.de.canario.timbrado;

/**
 * Shows track info for one item with only its title and description. Artist, album, year and
 * shoutcast are always cleared first.
 */
final class Audio192083_BasicTrackInfo
    implements Runnable
{

    final Audio192083 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(Audio192083.DIALOG_GETTING_TRACK_INFO);
        activity.pendingTask = null;
        activity.pendingItem = null;
        // The saved scroll offset resets to 0 for the new item.
        activity.trackInfoScrollY = 0;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // showingTrackInfo is set before showDialog, so the flag is already true when the dialog
        // is built.
        activity.showingTrackInfo = true;
        activity.showDialog(Audio192083.DIALOG_TRACK_INFO);
    }

    Audio192083_BasicTrackInfo(Audio192083 audio, AudioItem item)
    {
        activity = audio;
        this.item = item;
    }
}
