package com.elrizo.HindiSongsCollections;

import android.content.Context;

//
// The app label, used in the "Listening to" text when no track text exists.
//
final class AppLabels
{
    // the string resource of the app label
    static int getDefaultIndex( Context context )
    {
        return context.getApplicationInfo().labelRes;
    }

    static String getLabel( Context context, int id )
    {
        return id > 0 ? context.getString( id ) : context.getApplicationInfo().loadLabel( context.getPackageManager() ).toString();
    }
}
