/*
 * Closes dialog 3 on the Audio589985 activity and shows a long toast saying that track info could
 * not be fetched.
 */
package com.elrizo.HindiSongsCollections;

import android.widget.Toast;

final class Audio589985TrackErrorToastTask implements Runnable
{
    final Audio589985 audio;
    
    Audio589985TrackErrorToastTask(final Audio589985 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
