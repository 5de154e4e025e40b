package com.elrizo.HindiSongsCollections;

import android.content.Context;

//
// Playback preferences read by the screens.
//
public final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    public static PlayerType getPlayerType( Context context )
    {
        return PlayerType.STREAM;
    }
}
