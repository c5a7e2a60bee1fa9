/*
 * Callback for one item's stream-metadata fetch: success hands the ShoutcastInfo and item to
 * loadTrackInfo; failure closes the wait dialog with a toast and stores the URL only for codes -3
 * and -1.
 */
package com.alratec.inc.canto.de.canario.timbrado;

final class Audio192090_MetadataListener
    implements MetadataFetchTask.LoadListener
{

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastInfo)
    {
        audio.loadTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // A failed lookup closes the progress dialog with the failure toast.
        new Audio192090_TrackInfoFailure(audio).run();
        // Codes -3 and -1 keep the URL in lastFailedLookupUrl. Code -2 and any other code are
        // ignored.
        switch (errorCode)
        {
            case -3:
            case -1:
                // The failure runnable has already run, so the toast appears whether or not the
                // URL is kept.
                audio.lastFailedLookupUrl = url;
                return;

            case -2:
                return;
        }
    }

    final Audio192090 audio;
    final AudioItem item;

    Audio192090_MetadataListener(Audio192090 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
