/*
 * Bridges a metadata fetch for one item to Audio192083: loaded ShoutcastInfo goes with the item to
 * showTrackInfo, while an error closes the progress dialog with a toast and may keep the failed
 * URL.
 */
package com.alratec.inc.canto.de.canario.timbrado;

/**
 * Listener for a metadata fetch for one item. A successful load is passed on together with that
 * item.
 */
final class Audio192083_MetadataListener
    implements MetadataFetchTask.LoadListener
{

    final Audio192083 activity;
    final AudioItem item;

    @Override
    public final void onLoaded(ShoutcastInfo info)
    {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // A failed lookup closes the progress dialog with the failure toast.
        new Audio192083_TrackInfoFailure(activity).run();
        // only the failure codes -3 and -1 keep the stream URL
        if (errorCode == -3 || errorCode == -1)
        {
            activity.lastFailedMetadataUrl = url;
            return;
        } else
        {
            // Any other failure code leaves the last stored URL unchanged.
            return;
        }
    }

    Audio192083_MetadataListener(Audio192083 audio, AudioItem item)
    {
        // Both references are fixed at construction, so one listener serves exactly one item.
        activity = audio;
        this.item = item;
    }
}
