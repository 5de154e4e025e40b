/*
 * Runnable that removes dialog 3 of an Audio589956 and shows a long toast that the track info is
 * unavailable.
 */
package com.elrizo.HindiSongsCollections;

import android.widget.Toast;

final class Audio589956TrackErrorToastTask implements Runnable {

    private final Audio589956 audio;

    Audio589956TrackErrorToastTask(Audio589956 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        
        audio.removeDialog(3);

        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
