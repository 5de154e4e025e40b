/*
 * Records one finished download in an index file that may not be in memory yet. The map is taken
 * from AudioCacheService or, failing that, read from disk or created empty, and is registered
 * there. The key is then marked downloaded with its path, and the whole map is written back. The
 * service runs in the foreground with AudioCacheSaver's notification. It answers with a SAVED
 * broadcast that carries every extra of the request, or with CANCELLED or ERROR carrying only the
 * key.
 */
package com.elrizo.HindiSongsCollections;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

//
// Records a finished download in an index file other than the selected one (a foreground service).
//
public class AudioCacheUpdater extends IntentService
{
    private static final String PREFIX = "com.elrizo.HindiSongsCollections.";

    static final String ACTION_SET_DOWNLOADED = PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED";

    static final String BROADCAST_SAVED = PREFIX + "AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = PREFIX + "AudioCacheUpdater.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = PREFIX + "AudioCacheUpdater.broadcast.ERROR";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = PREFIX + "extra.KEY";
    private static final String EXTRA_PATH = PREFIX + "extra.PATH";

    private static final int NOTIFICATION_ID = 0x5a7f;

    private volatile boolean stopped;

    public AudioCacheUpdater()
    {
        super( "AudioCacheUpdater" );
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        startForeground( NOTIFICATION_ID, AudioCacheSaver.foregroundNotification( this ) );
        return super.onStartCommand( intent, flags, startId );
    }

    @Override
    public void onDestroy()
    {
        stopped = true;
        stopForeground( true );
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( Intent request )
    {
        // Any other action is ignored without a broadcast.
        if ( request == null || !ACTION_SET_DOWNLOADED.equals( request.getAction() ) )
        {
            return;
        }

        String name = request.getStringExtra( EXTRA_AUDIO_CACHE_FILENAME );
        String key = request.getStringExtra( EXTRA_KEY );
        String path = request.getStringExtra( EXTRA_PATH );

        Intent intent;
        try
        {
            // Throwing here sends an empty name, key or path through the same catch and ERROR
            // broadcast as a failed write.
            if ( name == null || name.length() == 0 || key == null || key.length() == 0 || path == null || path.length() == 0 )
            {
                throw new IllegalArgumentException( "Missing index, key or path" );
            }

            AudioCacheMap map = AudioCacheService.getCache( name );
            // If the index is not in memory, it is read from disk, or started empty when no file
            // exists yet. It is then registered so that later updates and saves use this same map.
            if ( map == null )
            {
                try
                {
                    map = AudioCacheLoader.readMap( this, name );
                }
                catch ( FileNotFoundException e )
                {
                    map = new AudioCacheMap( AudioCacheService.getDefaultCacheSize(), null );
                }
                AudioCacheService.putCache( name, map );
            }

            // Path, cached flag and DOWNLOADED status are all set before the write, so the file
            // records the entry in its finished state.
            map.setPath( key, path );
            map.setCached( key, true );
            map.setStatus( key, CacheItem.CacheState.DOWNLOADED );
            // The whole map is rewritten, not only this entry.
            AudioCacheSaver.writeMap( this, name, map );

            // KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT go back with it
            intent = new Intent( BROADCAST_SAVED );
            intent.putExtras( request.getExtras() );
        }
        catch ( Exception e )
        {
            intent = new Intent( stopped ? BROADCAST_CANCELLED : BROADCAST_ERROR );
            // Only the key goes back on failure, and it may be null when the request lacked it.
            intent.putExtra( EXTRA_KEY, key );
        }

        intent.addCategory( Intent.CATEGORY_DEFAULT );
        LocalBroadcastManager.getInstance( this ).sendBroadcast( intent );
    }
}
