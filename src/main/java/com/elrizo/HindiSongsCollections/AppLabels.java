package com.elrizo.HindiSongsCollections;

import android.content.Context;

//
// The app label, used in the "Listening to" text when no track text exists.
//
final class AppLabels
{
    // the string resource of the app label
    static int getDefaultIndex( Context c )
    {
        return c.getApplicationInfo().labelRes;
    }

    static String getLabel( Context c, int id )
    {
        return id > 0 ? c.getString( id ) : c.getApplicationInfo().loadLabel( c.getPackageManager() ).toString();
    }
}
