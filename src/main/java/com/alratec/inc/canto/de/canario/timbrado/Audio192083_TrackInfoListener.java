package com.alratec.inc.canto.de.canario.timbrado;

/**
 * Fills the track info fields for one item from a lookup result, then removes dialog 3 and shows
 * dialog 2.
 */
final class Audio192083_TrackInfoListener
    implements TrackInfoListener
{

    final Audio192083 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = val$item.title;
        // A null result clears artist, album and year, so values from an earlier item never
        // remain.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here, whatever the result.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.showingTrackInfo = true;
        this$0.trackInfoScrollY = 0;
        this$0.showDialog(2);
    }

    Audio192083_TrackInfoListener(Audio192083 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }
}
