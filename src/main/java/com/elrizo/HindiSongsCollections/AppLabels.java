package com.elrizo.HindiSongsCollections;

import android.content.Context;

//
// The app label, used in the "Listening to" text when no track text exists.
//
final class AppLabels
{
    // the string resource of the app label
    static int getDefaultLabelResId( Context context )
    {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * A positive resource id is looked up as a string; 0 or less falls back to the label the
     * package manager loads for the app.
     */
    static String getLabel( Context context, int labelResId )
    {
        return labelResId > 0 ? context.getString( labelResId ) : context.getApplicationInfo().loadLabel( context.getPackageManager() ).toString();
    }
}
