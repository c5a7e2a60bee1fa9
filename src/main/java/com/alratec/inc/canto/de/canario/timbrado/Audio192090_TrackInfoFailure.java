/*
 * Closes the Audio192090 track-info progress dialog and shows a long toast saying the track info
 * could not be fetched. It runs as a Runnable against the activity it holds.
 */
package com.alratec.inc.canto.de.canario.timbrado;

import android.widget.Toast;

final class Audio192090_TrackInfoFailure
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(Audio192090.DIALOG_GETTING_TRACK_INFO);
        // Duration 1 is Toast.LENGTH_LONG. No other dialog opens here.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio192090 audio;

    Audio192090_TrackInfoFailure(Audio192090 audio)
    {
        this.audio = audio;
    }
}
