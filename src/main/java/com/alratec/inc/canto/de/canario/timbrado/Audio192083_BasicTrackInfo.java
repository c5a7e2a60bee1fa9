package com.alratec.inc.canto.de.canario.timbrado;

/**
 * Shows track info for one item with only its title and description. Artist, album, year and
 * shoutcast are always cleared first.
 */
final class Audio192083_BasicTrackInfo
    implements Runnable
{

    final Audio192083 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoScrollY = 0;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio192083_BasicTrackInfo(Audio192083 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }
}
