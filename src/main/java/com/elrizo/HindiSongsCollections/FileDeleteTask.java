/*
 * Deletes each given path in doInBackground and passes one combined result to the callback on the
 * UI thread.
 */
package com.elrizo.HindiSongsCollections;

import android.os.AsyncTask;

import java.io.File;

//
// Deletes files off the main thread and reports whether all went.
//
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface FileDeleteCallback
    {
        void onComplete( boolean result );
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask( FileDeleteCallback callback )
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground( String... paths )
    {
        boolean result = true;
        for ( String path : paths )
        {
            // A failed delete, including one for a missing file, clears the result, but the loop
            // still tries the remaining paths.
            if ( !new File( path ).delete() )
            {
                result = false;
            }
        }
        // With no paths the result stays true.
        return result;
    }

    @Override
    protected void onPostExecute( Boolean result )
    {
        if ( callback != null )
        {
            callback.onComplete( result );
        }
    }
}
