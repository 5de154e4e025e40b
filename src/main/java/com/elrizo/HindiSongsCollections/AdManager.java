package com.elrizo.HindiSongsCollections;

import android.app.Activity;
import android.widget.LinearLayout;

//
// Plain stand-in for the ad service: the project has no ad network, so nothing is loaded and the ad container stays empty.
//
final class AdManager
{
    static void loadBanner( Activity activity, LinearLayout container )
    {
    }

    static void refresh()
    {
    }
}
