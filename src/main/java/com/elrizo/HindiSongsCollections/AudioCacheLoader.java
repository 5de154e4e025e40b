/*
 * Loads a named audio cache index file from the app's private files into a new AudioCacheMap on
 * the IntentService worker thread. It stores the map in AudioCacheService under that name and
 * reports the outcome in a local broadcast. The broadcast echoes the request's file name and
 * merge-and-delete flag so the receiver can find the map and act on it. AudioCacheUpdater calls
 * readMap directly to load an index without sending an intent.
 */
package com.elrizo.HindiSongsCollections;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

//
// Loads an audio cache index file from the app's files dir into AudioCacheService's maps.
//
public class AudioCacheLoader extends IntentService
{
    private static final String PREFIX = "com.elrizo.HindiSongsCollections.";

    static final String BROADCAST_LOADED = PREFIX + "AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = PREFIX + "AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_CANCELLED = PREFIX + "AudioCacheLoader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = PREFIX + "AudioCacheLoader.broadcast.ERROR";

    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = PREFIX + "extra.MERGE_AND_DELETE";

    /**
     * Set in onDestroy, so a read that fails while the service is being torn down is reported as
     * CANCELLED instead of ERROR.
     */
    private volatile boolean stopped;

    public AudioCacheLoader()
    {
        super( "AudioCacheLoader" );
    }

    // reads the index file `name`; FileNotFoundException when there is none
    static AudioCacheMap readMap( Context context, String name ) throws IOException
    {
        AudioCacheMap map = new AudioCacheMap( AudioCacheService.getDefaultCacheSize(), null );
        // try-with-resources closes the file even when readFrom throws, and the exception still
        // reaches the caller.
        try ( DataInputStream in = new DataInputStream( new BufferedInputStream( context.openFileInput( name ) ) ) )
        {
            map.readFrom( in );
        }
        return map;
    }

    @Override
    public void onDestroy()
    {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( Intent request )
    {
        // A null request carries nothing to load, so nothing is broadcast either.
        if ( request == null )
        {
            return;
        }

        String name = request.getStringExtra( EXTRA_FILENAME );
        boolean merge = request.getBooleanExtra( EXTRA_MERGE_AND_DELETE, false );

        String action;
        try
        {
            AudioCacheMap map = readMap( this, name );
            // the receiver looks the map up by name
            AudioCacheService.putCache( name, map );
            action = BROADCAST_LOADED;
        }
        catch ( FileNotFoundException e )
        {
            action = BROADCAST_FILE_NOT_FOUND;
        }
        catch ( Exception e )
        {
            action = stopped ? BROADCAST_CANCELLED : BROADCAST_ERROR;
        }

        Intent intent = new Intent( action );
        // The default category lets receivers that register filters with CATEGORY_DEFAULT match
        // this broadcast.
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_FILENAME, name );
        intent.putExtra( EXTRA_MERGE_AND_DELETE, merge );
        LocalBroadcastManager.getInstance( this ).sendBroadcast( intent );
    }
}
