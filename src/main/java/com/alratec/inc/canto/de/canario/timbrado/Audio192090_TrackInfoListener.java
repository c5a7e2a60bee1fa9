/*
 * Turns a finished track-info lookup for one AudioItem into the Audio192090 track-info dialog. It
 * closes the progress dialog and clears the pending lookup. It takes title and description from
 * the item, and artist, album and year from the result, then opens the info dialog.
 */
package com.alratec.inc.canto.de.canario.timbrado;

final class Audio192090_TrackInfoListener
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(Audio192090.DIALOG_GETTING_TRACK_INFO);
        // Clearing both fields marks that no lookup is running any more.
        audio.metadataTask = null;
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog with empty artist, album and year. The shoutcast
        // field is always cleared.
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        // Reset so the dialog opens at the top rather than at a previous track's scroll position.
        audio.trackInfoScrollY = 0;
        audio.showDialog(Audio192090.DIALOG_TRACK_INFO);
    }

    final Audio192090 audio;
    final AudioItem item;

    Audio192090_TrackInfoListener(Audio192090 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
