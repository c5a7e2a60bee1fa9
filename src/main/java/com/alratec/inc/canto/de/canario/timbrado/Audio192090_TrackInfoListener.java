package com.alratec.inc.canto.de.canario.timbrado;

final class Audio192090_TrackInfoListener
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.metadataTask = null;
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog with empty artist, album and year. The shoutcast
        // field is always cleared.
        if (trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.trackInfoScrollY = 0;
        audio.showDialog(2);
    }

    final Audio192090 audio;
    final AudioItem item;

    Audio192090_TrackInfoListener(Audio192090 audio192090, AudioItem audioitem)
    {
        audio = audio192090;
        item = audioitem;
    }
}
