/*
 * Runnable that opens Audio192090's DIALOG_TRACK_INFO for one item after removing
 * DIALOG_GETTING_TRACK_INFO and clearing metadataTask and pendingTrackItem.
 */
package com.alratec.inc.canto.de.canario.timbrado;

final class Audio192090_BasicTrackInfo
    implements Runnable
{

    @Override
    public final void run()
    {
        // This shows the same dialog as a null track info result: only the title and description
        // come from the item.
        audio.removeDialog(Audio192090.DIALOG_GETTING_TRACK_INFO);
        audio.metadataTask = null;
        audio.pendingTrackItem = null;
        // The scroll offset resets to 0, and artist, album, year and shoutcast are blanked, so
        // nothing from an earlier item shows.
        audio.trackInfoScrollY = 0;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio192090.DIALOG_TRACK_INFO);
    }

    final Audio192090 audio;
    final AudioItem item;

    Audio192090_BasicTrackInfo(Audio192090 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
