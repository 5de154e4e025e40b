package com.elrizo.HindiSongsCollections;

import android.widget.Toast;

// Tells the user that no track info could be fetched
final class Audio589972TrackErrorToastTask implements Runnable {

    final Audio589972 audio;

    Audio589972TrackErrorToastTask(Audio589972 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast, so it goes away even though no info follows.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
