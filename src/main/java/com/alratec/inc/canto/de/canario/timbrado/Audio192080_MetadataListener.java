/*
 * Callback for one item's metadata fetch: a loaded ShoutcastInfo goes with the item to the
 * activity's fetchTrackInfo, and an error runs the failure runnable at once.
 */
package com.alratec.inc.canto.de.canario.timbrado;

/**
 * Metadata result: success goes on to fetch track info.
 */
final class Audio192080_MetadataListener implements MetadataFetchTask.LoadListener {
    final Audio192080 activity;
    final AudioItem item;

    Audio192080_MetadataListener(Audio192080 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo info) {
        // The item fixed at construction pairs the result with the item that asked for it.
        this.activity.fetchTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // A failed lookup closes the progress dialog with the failure toast.
        new Audio192080_TrackInfoFailure(this.activity).run();
        // Only error codes -3 and -1 record the URL in lastInfoUrl; other errors are dropped.
        if(errorCode == -3 || errorCode == -1) {
            this.activity.lastInfoUrl = url;
        }
    }
}
