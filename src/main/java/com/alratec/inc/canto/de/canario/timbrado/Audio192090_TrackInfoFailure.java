package com.alratec.inc.canto.de.canario.timbrado;

import android.widget.Toast;

final class Audio192090_TrackInfoFailure
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. No other dialog opens here.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio192090 audio;

    Audio192090_TrackInfoFailure(Audio192090 audio192090)
    {
        audio = audio192090;
    }
}
