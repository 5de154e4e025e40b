/*
 * Runnable that removes dialog 3 of an Audio589957 and shows a long toast that the track info
 * could not be fetched.
 */
package com.elrizo.HindiSongsCollections;

import android.widget.Toast;

final class Audio589957TrackErrorToastTask implements Runnable {
    final Audio589957 owner;

    Audio589957TrackErrorToastTask(Audio589957 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
