/*
 * Runnable that removes dialog 3 of an Audio589952 and shows a long toast saying the track info is
 * unavailable.
 */
package com.elrizo.HindiSongsCollections;

import android.widget.Toast;

final class Audio589952TrackErrorToastTask implements Runnable
{
    final Audio589952 audio;

    Audio589952TrackErrorToastTask(Audio589952 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
