/*
 * Writes the AudioCacheMap that AudioCacheService holds under a given name to the private index
 * file of that name. Each request runs on the IntentService worker thread while the service sits
 * in the foreground with a silent notification. The result goes out as a SAVED, CANCELLED or ERROR
 * local broadcast carrying the file name. AudioCacheUpdater reuses writeMap and
 * foregroundNotification.
 */
package com.elrizo.HindiSongsCollections;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

//
// Writes one of AudioCacheService's maps to its index file in the app's files dir (a foreground service).
//
public class AudioCacheSaver extends IntentService
{
    private static final String PREFIX = "com.elrizo.HindiSongsCollections.";

    static final String BROADCAST_SAVED = PREFIX + "AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = PREFIX + "AudioCacheSaver.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = PREFIX + "AudioCacheSaver.broadcast.ERROR";

    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    // the channel AudioCacheService creates
    static final String CHANNEL_ID = "audio_cache";

    /**
     * Kept different from AudioCacheUpdater's notification id so the two services' notifications
     * stay separate.
     */
    private static final int NOTIFICATION_ID = 0x5a7e;

    /**
     * Set in onDestroy, so an IOException raised during shutdown is reported as CANCELLED instead
     * of ERROR.
     */
    private volatile boolean stopped;

    public AudioCacheSaver()
    {
        super( "AudioCacheSaver" );
    }

    // the silent notification the cache's helper services run in the foreground with
    static Notification foregroundNotification( Context context )
    {
        return new NotificationCompat.Builder( context, CHANNEL_ID )
                .setSmallIcon( android.R.drawable.stat_notify_sync )
                .setCategory( NotificationCompat.CATEGORY_SERVICE )
                .build();
    }

    // writes the map to the index file `name`
    static void writeMap( Context context, String name, AudioCacheMap map ) throws IOException
    {
        // MODE_PRIVATE replaces any existing file of that name, so the index always holds the
        // whole map and is never appended to.
        try ( DataOutputStream out = new DataOutputStream( new BufferedOutputStream( context.openFileOutput( name, MODE_PRIVATE ) ) ) )
        {
            map.writeTo( out );
            out.flush();
        }
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        // Runs on every start command, before the request is queued for the worker thread, so the
        // service is already in the foreground while the write runs.
        startForeground( NOTIFICATION_ID, foregroundNotification( this ) );
        return super.onStartCommand( intent, flags, startId );
    }

    @Override
    public void onDestroy()
    {
        stopped = true;
        // Passing true also removes the notification.
        stopForeground( true );
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( Intent request )
    {
        if ( request == null )
        {
            return;
        }

        String name = request.getStringExtra( EXTRA_FILENAME );
        AudioCacheMap map = AudioCacheService.getCache( name );

        String action;
        // The save fails without touching the file when no name was given or when
        // AudioCacheService holds no map under that name.
        if ( name == null || map == null )
        {
            action = BROADCAST_ERROR;
        }
        else
        {
            try
            {
                writeMap( this, name, map );
                action = BROADCAST_SAVED;
            }
            catch ( IOException e )
            {
                // Only I/O failures are caught here; any other exception from writeTo is not
                // turned into a broadcast.
                action = stopped ? BROADCAST_CANCELLED : BROADCAST_ERROR;
            }
        }

        Intent intent = new Intent( action );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_FILENAME, name );
        LocalBroadcastManager.getInstance( this ).sendBroadcast( intent );
    }
}
