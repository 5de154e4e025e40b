package com.elrizo.HindiSongsCollections;

import android.widget.Toast;

final class Audio589958Closure19
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    Audio589958Closure19(Audio589958 audio589958_1)
    {
        owner = audio589958_1;
    }

    final Audio589958 owner;
}
