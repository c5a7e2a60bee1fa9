/*
 * Ends a failed lookup in Audio192083 by closing the progress dialog and telling the user.
 */
package com.alratec.inc.canto.de.canario.timbrado;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be obtained.
 */
final class Audio192083_TrackInfoFailure
    implements Runnable
{

    final Audio192083 activity;

    @Override
    public final void run()
    {
        // removeDialog also discards the cached dialog, so the next showDialog builds it anew.
        activity.removeDialog(Audio192083.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio192083_TrackInfoFailure(Audio192083 audio)
    {
        activity = audio;
    }
}
