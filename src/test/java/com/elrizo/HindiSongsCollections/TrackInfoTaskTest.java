/*
 * Runs the track-info tasks as the screens would: execute(), then poll until their listener is
 * called on the main thread. Both listeners append to one shared list, heard, which is cleared
 * before each run; a test then reads results and error codes in arrival order. The stream-status
 * task is tested against TrackServer with a live listener and against a plain JDK HttpServer for
 * the error cases. The tag tasks are fed tags registered with ShadowMediaMetadataRetriever.
 */
package com.elrizo.HindiSongsCollections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import trackserver.TrackServer;

// The track-info tasks as the screens run them: execute, then the listener hears back on the main thread.
@RunWith( RobolectricTestRunner.class )
public class TrackInfoTaskTest
{
    /**
     * Holds results and error codes alike, so the first entry can be a StreamInfo, a TrackInfo or
     * an Integer code.
     */
    private final List<Object> heard = new ArrayList<>();

    private final RemoteTrackInfoTask.ResultListener streamListener = new RemoteTrackInfoTask.ResultListener()
    {
        @Override
        public void onResult( StreamInfo info )
        {
            heard.add( info );
        }

        @Override
        public void onError( String url, int code )
        {
            // Only the code is kept, so the tests compare numbers such as -1, -2 or -3.
            heard.add( code );
        }
    };

    private final InfoCallback tagListener = new InfoCallback()
    {
        @Override
        public void onTrackInfo( TrackInfo info )
        {
            heard.add( info );
        }
    };

    private void waitForResult() throws Exception
    {
        // Waits at most 250 × 20 ms = 5 s of real time for the background work. Each pass idles
        // the main looper so a result already posted there gets delivered.
        for ( int i = 0; i < 250 && heard.isEmpty(); i++ )
        {
            Thread.sleep( 20 );
            shadowOf( Looper.getMainLooper() ).idle();
        }
        // A few extra idles let callbacks queued after the first one arrive too, such as the empty
        // StreamInfo that follows an error code.
        for ( int i = 0; i < 5; i++ )
            shadowOf( Looper.getMainLooper() ).idle();
    }

    private List<Object> streamStatus( String url ) throws Exception
    {
        heard.clear();
        // A new task per call, since an AsyncTask can be executed only once.
        new RemoteTrackInfoTask( streamListener ).execute( url );
        waitForResult();
        return heard;
    }

    @Test
    public void theStreamStatusIsReadFromTheServersStatusPage() throws Exception
    {
        // Binds the default port 8765 and serves stubs/www relative to the working directory.
        TrackServer server = new TrackServer( TrackServer.DEFAULT_PORT, new File( "stubs/www" ) );
        server.start();
        HttpURLConnection listener = (HttpURLConnection)new URL( "http://localhost:8765/stream" ).openConnection();
        try ( InputStream stream = listener.getInputStream() )
        {
            // Once bytes arrive, the server has already counted this listener, because it
            // registers the listener before writing the first frame.
            stream.read( new byte[1024] );
            // The song title reaches the task only through the server's /7.html page, the one
            // response that carries it.
            StreamInfo info = (StreamInfo)streamStatus( "http://localhost:8765/stream" ).get( 0 );
            assertEquals( 1, info.currentListeners );
            assertEquals( 1, info.online );
            assertEquals( 1, info.peakListeners );
            // Expected values: one current, peak and unique listener (this single connection),
            // stream status 1, and the server's fixed maximum of 32 and bitrate of 128.
            assertEquals( TrackServer.MAX_LISTENERS, info.maxListeners );
            assertEquals( 1, info.uniqueListeners );
            assertEquals( TrackServer.BITRATE, info.bitrate );
            assertEquals( TrackServer.SONG_TITLE, info.getSongTitle() );
        }
        finally
        {
            // Disconnecting ends the server's frame loop. Stopping the server frees port 8765 for
            // later tests.
            listener.disconnect();
            server.stop();
        }
    }

    @Test
    public void aPageThatIsNotAStatusLineAMissingPageAndNoServerAreErrors() throws Exception
    {
        // A one-element array, so the handler lambda can see the status change made later in the
        // test.
        int[] status = { HttpURLConnection.HTTP_OK };
        // Port 0 lets the system pick a free port, which is then read back.
        HttpServer other = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
        other.createContext( "/", exchange ->
        {
            byte[] page = "<html><body>Icecast status</body></html>".getBytes( StandardCharsets.UTF_8 );
            exchange.sendResponseHeaders( status[0], page.length );
            exchange.getResponseBody().write( page );
            exchange.close();
        } );
        other.start();
        int port = other.getAddress().getPort();
        try
        {
            List<Object> notAStatusLine = streamStatus( "http://localhost:" + port + "/stream" );
            // A 200 page that is not a comma-separated status line gives -1, then the shared
            // StreamInfo.empty() instance.
            assertEquals( -1, notAStatusLine.get( 0 ) );
            assertSame( StreamInfo.empty(), notAStatusLine.get( 1 ) );
            status[0] = HttpURLConnection.HTTP_NOT_FOUND;
            // The same address answering 404 gives -3 instead.
            assertEquals( -3, streamStatus( "http://localhost:" + port + "/stream" ).get( 0 ) );
        }
        finally
        {
            other.stop( 0 );
        }
        // After the server stops, nothing listens on the port, and the connection failure gives
        // -2.
        assertEquals( -2, streamStatus( "http://localhost:" + port + "/stream" ).get( 0 ) );
    }

    @Test
    public void theTagTasksHandOnTheRetrieversTags() throws Exception
    {
        // Maps every descriptor to "asset@" plus its start offset, the same key under which the
        // tags below are registered.
        DataSource.setFileDescriptorTransform( ( fd, offset ) -> "asset@" + offset );
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd( "Audio589946/playlist_0/track1.mp3" );
        DataSource assetSource = DataSource.toDataSource( "asset@" + asset.getStartOffset() );
        ShadowMediaMetadataRetriever.addMetadata( assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist" );
        ShadowMediaMetadataRetriever.addMetadata( assetSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album" );
        ShadowMediaMetadataRetriever.addMetadata( assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999" );
        new AssetTrackInfoTask( tagListener ).execute( asset );
        waitForResult();
        TrackInfo tags = (TrackInfo)heard.get( 0 );
        assertEquals( "Artist", tags.artist );
        assertEquals( "Album", tags.album );
        assertEquals( "1999", tags.year );

        // a remote file: the album artist and the date's year stand in for missing tags
        String url = "http://localhost:8765/audio/Audio589946.mp3";
        // The key is the URL with an empty header map. The tags apply only if the task's data
        // source resolves to that same key.
        DataSource remoteSource = DataSource.toDataSource( url, new HashMap<String, String>() );
        ShadowMediaMetadataRetriever.addMetadata( remoteSource, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Album Artist" );
        ShadowMediaMetadataRetriever.addMetadata( remoteSource, MediaMetadataRetriever.METADATA_KEY_DATE, "20040611T000000.000Z" );
        heard.clear();
        new RemoteInfoTask( tagListener ).execute( url );
        waitForResult();
        tags = (TrackInfo)heard.get( 0 );
        // With no artist or album tags, artist falls back to the album artist and album becomes ""
        // rather than null. The year is the first four characters of the date,
        // "20040611T000000.000Z" giving "2004".
        assertEquals( "Album Artist", tags.artist );
        assertEquals( "", tags.album );
        assertEquals( "2004", tags.year );
    }
}
