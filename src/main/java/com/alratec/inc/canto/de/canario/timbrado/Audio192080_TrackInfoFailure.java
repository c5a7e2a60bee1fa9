/*
 * Runnable for a failed track-info lookup: closes dialog 3 and shows unable_to_get_track_info as a
 * toast.
 */
package com.alratec.inc.canto.de.canario.timbrado;

import android.widget.Toast;

final class Audio192080_TrackInfoFailure implements Runnable {
    final Audio192080 activity;

    Audio192080_TrackInfoFailure(Audio192080 activity) {
        this.activity = activity;
    }

    /**
     * Dismisses dialog 3 and shows a long toast (duration 1) saying track info could not be
     * fetched.
     */
    @Override
    public final void run() {
        // removeDialog also drops the cached dialog, so showDialog(3) builds it anew.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
