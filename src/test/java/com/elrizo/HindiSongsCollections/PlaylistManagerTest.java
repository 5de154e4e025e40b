/*
 * Calls Audio589972_PlaylistManager's onHandleIntent directly with LOAD, SAVE and EXPAND intents.
 * It checks the first local broadcast sent, its STATUS extra, the static current playlist and the
 * saved file in app storage. listen() registers one receiver for the five result broadcasts and
 * clears the static current playlist, so no test starts with another's. send() clears the list,
 * runs the intent on a newly created service and idles the main looper, then returns the first
 * broadcast. The expand tests start the stub track server themselves, or leave it off to get the
 * error.
 */
package com.elrizo.HindiSongsCollections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import trackserver.TrackServer;

// The playlist manager of an expandable screen (Audio589972), driven with the intents the screen sends.
@RunWith( RobolectricTestRunner.class )
public class PlaylistManagerTest
{
    /**
     * Extra names carry no screen name, unlike the actions and broadcasts under PREFIX.
     */
    private static final String EXTRA = "com.elrizo.HindiSongsCollections.PlaylistManager.extra.";
    private static final String PREFIX = "com.elrizo.HindiSongsCollections.Audio589972.PlaylistManager.";
    /**
     * Every LOAD, SAVE and EXPAND here uses this name in the app's private files, where
     * openFileOutput writes and getFileStreamPath looks.
     */
    private static final String FILE = "Audio589972_playlist.json";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen()
    {
        IntentFilter filter = new IntentFilter();
        for ( String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" } )
            filter.addAction( PREFIX + "broadcast." + name );
        filter.addCategory( Intent.CATEGORY_DEFAULT );
        LocalBroadcastManager.getInstance( context ).registerReceiver( new BroadcastReceiver()
        {
            @Override
            public void onReceive( Context c, Intent intent )
            {
                broadcasts.add( intent );
            }
        }, filter );
        Audio589972_PlaylistManager.setCurrentPlaylist( null );
    }

    private Intent send( String action, Intent intent )
    {
        broadcasts.clear();
        intent.setAction( PREFIX + "action." + action ).setClass( context, Audio589972_PlaylistManager.class );
        // onHandleIntent runs on the test thread rather than IntentService's worker, so the call
        // has finished before the looper is idled.
        Robolectric.buildIntentService( Audio589972_PlaylistManager.class, intent ).create().get().onHandleIntent( intent );
        shadowOf( Looper.getMainLooper() ).idle();
        // Only the first broadcast is returned. An EXPAND that saves also sends a second, which
        // the test reads from broadcasts.
        return broadcasts.get( 0 );
    }

    /**
     * A max age of 0 still loads a file just saved, while 86400000 ms, one day, rejects a
     * timestamp of 1000 as STALE.
     */
    private Intent load( long maxAge )
    {
        return send( "LOAD", new Intent().putExtra( EXTRA + "FILENAME", FILE ).putExtra( EXTRA + "MAX_AGE_MILLISECS", maxAge ) );
    }

    private Intent expand()
    {
        // The seed playlist has the screen's id and folder and no added tracks. EXPAND takes it as
        // the current playlist and adds tracks from the four resource arrays.
        Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder( "com.elrizo.HindiSongsCollections.Audio589972", "Audio589972/playlist_8" );
        Audio589972_PlaylistManager.setCurrentPlaylist( seed.build() );
        return send( "EXPAND", new Intent()
            .putExtra( EXTRA + "FILES_RES_ID", R.array.Audio589972_track_files )
            .putExtra( EXTRA + "TITLES_RES_ID", R.array.Audio589972_track_titles )
            .putExtra( EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio589972_track_descriptions )
            .putExtra( EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio589972_track_types )
            .putExtra( EXTRA + "FILENAME", FILE )
            .putExtra( EXTRA + "SAVE_AFTER_EXPANDING", true ) );
    }

    @Test
    public void loadOfAMissingFileIsNotLoadedAndASavedPlaylistLoadsBackEqual()
    {
        // With no file written yet, LOAD answers PLAYLIST_NOT_LOADED with status NOT_FOUND.
        Intent missing = load( 0 );
        assertEquals( PREFIX + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction() );
        assertEquals( "NOT_FOUND", missing.getStringExtra( EXTRA + "STATUS" ) );

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( "com.elrizo.HindiSongsCollections.Audio589972", "Audio589972/playlist_8" );
        // Four parallel arrays give the files, titles, descriptions and type names, one entry per
        // track; the second track is a stream URL on the local stub server.
        builder.addTracks( new String[] { "track1.mp3", "http://localhost:8765/stream" }, new String[] { "Track 1", "Live" },
                           new String[] { "Silent asset", "Stream" }, new String[] { "ASSET", "LIVE_STREAM" } );
        Playlist saved = builder.build();
        Audio589972_PlaylistManager.setCurrentPlaylist( saved );
        assertEquals( PREFIX + "broadcast.PLAYLIST_SAVED", send( "SAVE", new Intent().putExtra( EXTRA + "FILENAME", FILE ) ).getAction() );

        Audio589972_PlaylistManager.setCurrentPlaylist( null );
        assertEquals( PREFIX + "broadcast.PLAYLIST_LOADED", load( 0 ).getAction() );
        Playlist loaded = Audio589972_PlaylistManager.getCurrentPlaylist();
        // matches and hasSameTracks are checked separately. The folder and the LIVE_STREAM type
        // must also come back through the saved file.
        assertTrue( loaded.matches( saved ) );
        assertTrue( loaded.hasSameTracks( saved ) );
        assertEquals( "Audio589972/playlist_8", loaded.folder );
        assertEquals( AudioItem.TrackType.LIVE_STREAM, loaded.getItem( 1 ).type );
    }

    @Test
    public void aStaleFileIsNotUsed() throws Exception
    {
        try ( FileOutputStream out = context.openFileOutput( FILE, Context.MODE_PRIVATE ) )
        {
            // This hand-written file has a timestamp of 1000 and no items, so it is read with a
            // one-day limit.
            out.write( "{\"id\":\"x\",\"name\":\"Audio589972/playlist_8\",\"timestamp\":1000,\"items\":[]}".getBytes( StandardCharsets.UTF_8 ) );
        }
        Intent stale = load( 86400000L );
        assertEquals( PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction() );
        assertEquals( "STALE", stale.getStringExtra( EXTRA + "STATUS" ) );
        // A stale file leaves the current playlist as listen() set it, null.
        assertNull( Audio589972_PlaylistManager.getCurrentPlaylist() );
    }

    @Test
    public void expandFetchesTheRemotePlaylistAndSavesIt() throws Exception
    {
        // Serves stubs/www directly and stops in finally, so a failed assertion does not leave the
        // port bound.
        TrackServer server = new TrackServer( TrackServer.DEFAULT_PORT, new File( "stubs/www" ) );
        server.start();
        try
        {
            assertEquals( PREFIX + "broadcast.PLAYLIST_EXPANDED", expand().getAction() );
        }
        finally
        {
            server.stop();
        }
        Playlist expanded = Audio589972_PlaylistManager.getCurrentPlaylist();
        assertEquals( 6, expanded.size() );
        // Index 5 is the remote playlist's second track: its URL, title and REMOTE_FILE type come
        // from the .m3u, not from the resource arrays.
        assertEquals( "http://localhost:8765/audio/Audio589972_m3u_2.mp3", expanded.getItem( 5 ).uri );
        assertEquals( "Remote playlist track 2", expanded.getItem( 5 ).title );
        assertEquals( AudioItem.TrackType.REMOTE_FILE, expanded.getItem( 5 ).type );
        // broadcasts[1] is the save that SAVE_AFTER_EXPANDING causes, sent after
        // PLAYLIST_EXPANDED.
        assertEquals( PREFIX + "broadcast.PLAYLIST_SAVED", broadcasts.get( 1 ).getAction() );
        assertTrue( context.getFileStreamPath( FILE ).exists() );
    }

    @Test
    public void expandWithTheHostUnreachableIsAnErrorAndSavesNothing()
    {
        // No server is started here, so the fetch fails. The first broadcast is ERROR with status
        // ERROR_EXPANDING, and FILE is never written.
        Intent error = expand();
        assertEquals( PREFIX + "broadcast.ERROR", error.getAction() );
        assertEquals( "ERROR_EXPANDING", error.getStringExtra( EXTRA + "STATUS" ) );
        assertTrue( !context.getFileStreamPath( FILE ).exists() );
    }
}
