/*
 * Runnable that removes dialog 3 from its Audio589958 owner, then shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.elrizo.HindiSongsCollections;

import android.widget.Toast;

final class Audio589958TrackErrorToastTask
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio589958TrackErrorToastTask(Audio589958 audio)
    {
        owner = audio;
    }

    final Audio589958 owner;
}
