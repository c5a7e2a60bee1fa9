package com.alratec.inc.canto.de.canario.timbrado;

/**
 * Listener for a metadata fetch for one item. A successful load is passed on together with that
 * item.
 */
final class Audio192083_MetadataListener
    implements MetadataFetchTask.LoadListener
{

    final Audio192083 this$0;
    final AudioItem val$item;

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastinfo)
    {
        this$0.showTrackInfo(val$item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // A failed lookup closes the progress dialog with the failure toast.
        new Audio192083_TrackInfoFailure(this$0).run();
        // only the failure codes -3 and -1 keep the returned text
        if (i == -3 || i == -1)
        {
            this$0.lastMetadataHtml = s;
            return;
        } else
        {
            // Any other failure code leaves the last stored text unchanged.
            return;
        }
    }

    Audio192083_MetadataListener(Audio192083 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }
}
