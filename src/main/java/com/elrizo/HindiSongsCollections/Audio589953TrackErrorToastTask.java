/*
 * Runnable that removes dialog 3 of an Audio589953 and shows a long toast that the track info
 * could not be obtained.
 */
package com.elrizo.HindiSongsCollections;

import android.widget.Toast;

final class Audio589953TrackErrorToastTask implements Runnable {
    final Audio589953 activity;

    Audio589953TrackErrorToastTask(Audio589953 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
