package com.elrizo.HindiSongsCollections;

import android.widget.Toast;

final class Audio589952Closure19 implements Runnable
{
    final Audio589952 audio;

    Audio589952Closure19(Audio589952 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
