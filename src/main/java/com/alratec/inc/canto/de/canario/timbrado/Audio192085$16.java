package com.alratec.inc.canto.de.canario.timbrado;

/**
 * Listener for a metadata fetch for one item. A successful load is passed on together with that
 * item.
 */
final class Audio192085$16
    implements MetadataFetchTask.LoadListener
{

    final Audio192085 this$0;
    final AudioItem val$item;

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastinfo)
    {
        this$0.loadTrackInfo(val$item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // A failed lookup closes the wait dialog with the failure toast.
        new Audio192085$19(this$0).run();
        // only the failure codes -3 and -1 keep the returned text
        if (i == -3 || i == -1)
        {
            this$0.lastBadHtml = s;
            return;
        } else
        {
            // Any other failure code leaves the last stored text unchanged.
            return;
        }
    }

    Audio192085$16(Audio192085 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }
}
