/*
 * Before each test the stub track server starts on its default port, the suffixes of AudioCache
 * broadcasts are recorded into a list and the service is obtained through its binder. Tests call
 * onStartCommand or the bound methods directly, and waitFor forwards the intents the service
 * starts to helper services and pumps the main looper until a condition holds. After each test the
 * helpers are destroyed and the server is stopped.
 */
package com.elrizo.HindiSongsCollections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import trackserver.TrackServer;

// AudioCacheService driven through its intents and its bound API, its helper services running as they are started.
@RunWith( RobolectricTestRunner.class )
public class AudioCacheServiceTest
{
    /**
     * Shared by the actions, the extra and the broadcast names built below.
     */
    private static final String PREFIX = "com.elrizo.HindiSongsCollections.";
    /**
     * Served by the stub server from stubs/www/audio, the file the download is compared against
     * byte for byte.
     */
    private static final String TRACK = "http://localhost:8765/audio/Audio589946.mp3";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private TrackServer server;
    private AudioCacheService cache;
    /**
     * One instance per helper class, created on its first intent and reused, so later intents
     * reach the same instance as on a device.
     */
    private final Map<Class<? extends Service>, Service> helpers = new HashMap<>();
    /**
     * Grows by one for each intent forwarded to a helper.
     */
    private int startId;

    @Before
    public void start() throws Exception
    {
        server = new TrackServer( TrackServer.DEFAULT_PORT, new File( "stubs/www" ) );
        server.start();
        // Code that checks the external storage state sees it mounted.
        ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
        IntentFilter filter = new IntentFilter();
        for ( String name : new String[] { "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED" } )
            filter.addAction( PREFIX + "AudioCache.broadcast." + name );
        filter.addCategory( Intent.CATEGORY_DEFAULT );
        LocalBroadcastManager.getInstance( context ).registerReceiver( new BroadcastReceiver()
        {
            @Override
            public void onReceive( Context c, Intent intent )
            {
                // Keeps only the part after the broadcast prefix, e.g. "DOWNLOADED".
                broadcasts.add( intent.getAction().substring( ( PREFIX + "AudioCache.broadcast." ).length() ) );
            }
        }, filter );
        // The weak reference is read once and the service kept in a field, so it stays reachable
        // for the whole test.
        cache = (AudioCacheService)( (ServiceBinder)Robolectric.buildService( AudioCacheService.class ).create().get().onBind( null ) ).serviceReference.get();
    }

    @After
    public void stop()
    {
        // Each helper's onDestroy runs before the server goes away.
        for ( Service helper : helpers.values() )
            helper.onDestroy();
        server.stop();
    }

    private void send( String action )
    {
        // Every intent carries TRACK as its FROM_URI extra, with flags 0 and start id 1.
        cache.onStartCommand( new Intent( PREFIX + "AudioCache.action." + action, null, context, AudioCacheService.class ).putExtra( PREFIX + "extra.FROM_URI", TRACK ), 0, 1 );
    }

    // hands the intents the cache service started to its helper services (one instance each, working on their own
    // threads as on a device) and runs the main looper, until the condition holds
    private void waitFor( BooleanSupplier condition ) throws Exception
    {
        // Up to 250 rounds of about 20 ms each, roughly 5 s, before the assertion below fails.
        for ( int i = 0; i < 250 && !condition.getAsBoolean(); i++ )
        {
            Intent intent;
            while ( ( intent = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedService() ) != null )
            {
                // The cache service's own starts are dropped, since the test drives it directly.
                Class<? extends Service> type = Class.forName( intent.getComponent().getClassName() ).asSubclass( Service.class );
                if ( type != AudioCacheService.class )
                    helpers.computeIfAbsent( type, t -> Robolectric.buildService( t ).create().get() ).onStartCommand( intent, 0, ++startId );
            }
            Thread.sleep( 20 );
            // Local broadcasts are delivered through the main looper, so the broadcasts list grows
            // only during this idle.
            shadowOf( Looper.getMainLooper() ).idle();
        }
        // Fails the test when the rounds ran out before the condition held.
        assertTrue( condition.getAsBoolean() );
    }

    @Test
    public void aDownloadCachesTheTrackOnceAndADeleteRemovesIt() throws Exception
    {
        send( "DOWNLOAD" );
        waitFor( () -> broadcasts.contains( "DOWNLOADED" ) );
        // The cache entry must reach the downloaded state, with the file holding the same bytes as
        // the served one.
        assertEquals( CacheItem.CacheState.DOWNLOADED, cache.getCacheItem( TRACK ).state );
        assertTrue( cache.isFileCached( TRACK ) );
        File file = new File( cache.getItemPath( TRACK ) );
        assertArrayEquals( Files.readAllBytes( new File( "stubs/www/audio/Audio589946.mp3" ).toPath() ), Files.readAllBytes( file.toPath() ) );

        // A second download of the cached track is answered with ALREADY_IN_CACHE, and the service
        // must have left the foreground.
        send( "DOWNLOAD" );
        waitFor( () -> broadcasts.contains( "ALREADY_IN_CACHE" ) );
        assertTrue( shadowOf( cache ).isForegroundStopped() );

        // A delete removes the file and the track is no longer cached.
        send( "DELETE" );
        waitFor( () -> broadcasts.contains( "DELETED" ) );
        assertFalse( file.exists() );
        assertFalse( cache.isFileCached( TRACK ) );
    }

    @Test
    public void aCancelledDownloadLeavesNoFile() throws Exception
    {
        // The stream never ends, so only the cancel can stop the download.
        String stream = "http://localhost:8765/stream";     // a download that would never end
        cache.downloadWithDefaults( stream );
        waitFor( () -> cache.getCacheItem( stream ).state == CacheItem.CacheState.DOWNLOADING );
        cache.cancelDownload( stream );
        waitFor( () -> cache.getCacheItem( stream ).state == CacheItem.CacheState.CANCELLED );
        // The folder holding the stream's cache path must be empty, leaving no partial file
        // behind.
        assertEquals( 0, new File( cache.getItemPath( stream ) ).getParentFile().list().length );
    }

    @Test
    public void theSavedIndexLoadsBack() throws Exception
    {
        // Picks the index file the later steps save to and read back.
        cache.selectFile( "audio_cache.dat" );
        cache.download( TRACK, false, false, null );
        waitFor( () -> cache.isFileCached( TRACK ) );
        cache.setItemProgressWithStatus( TRACK, 1234, CacheItem.CacheState.PAUSED );
        // Switching to another file is expected to save the previous index, seen as the SAVED
        // broadcast.
        cache.selectFile( "other_cache.dat" );
        waitFor( () -> broadcasts.contains( "SAVED" ) );

        // as after a restart: the index is read from its file
        AudioCacheService.putCache( "audio_cache.dat", null );
        // Selecting the file again reads the index back; the load is awaited until the saved
        // progress shows.
        cache.selectFile( "audio_cache.dat" );
        waitFor( () -> cache.getCacheItem( TRACK ).progress == 1234 );
        assertEquals( 1234, cache.getCacheItem( TRACK ).progress );
        // Both the progress and the paused state must survive the round trip through the file.
        assertEquals( CacheItem.CacheState.PAUSED, cache.getCacheItem( TRACK ).state );
        assertTrue( cache.isFileCached( TRACK ) );
    }
}
