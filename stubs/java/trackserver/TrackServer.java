// A stand-in for the remote track hosts the track arrays name: a small HTTP server on localhost that serves
// the audio and M3U files of a folder, a live MP3 stream at /stream, and that stream's Shoutcast v1 status page /7.html.
// Run alone: java stubs/java/trackserver/TrackServer.java [port] [folder]  (defaults 8765, stubs/www)
package trackserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TrackServer
{
    public static final int DEFAULT_PORT = 8765;
    /**
     * This limit is only reported on the status page; connections beyond it are never refused
     * here, whereas a Shoutcast server turns listeners away once it is full.
     */
    public static final int MAX_LISTENERS = 32;
    public static final int BITRATE = 128;
    public static final String SONG_TITLE = "Stub Radio - Silence, looped";

    // One silent MPEG-1 Layer III frame: 128 kbps, 44.1 kHz, joint stereo, zero side info (1152 samples, ~26 ms)
    private static final byte[] SILENT_FRAME = new byte[417];
    static
    {
        SILENT_FRAME[0] = (byte) 0xFF;
        SILENT_FRAME[1] = (byte) 0xFB;
        SILENT_FRAME[2] = (byte) 0x90;
        SILENT_FRAME[3] = (byte) 0x64;
    }

    private final int port;
    private final File folder;
    private HttpServer server;
    private ExecutorService executor;

    // Stream state, shown by /7.html
    private int currentListeners;
    private int peakListeners;
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();

    public TrackServer( int port, File folder )
    {
        this.port = port;
        this.folder = folder;
    }

    public static void main( String[] args ) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt( args[0] ) : Integer.getInteger( "trackserver.port", DEFAULT_PORT );
        File folder = new File( args.length > 1 ? args[1] : "stubs/www" );
        TrackServer server = new TrackServer( port, folder );
        server.start();
        System.out.println( "TrackServer on http://localhost:" + server.getPort() + "/ serving " + folder.getCanonicalPath() );
    }

    public synchronized void start() throws IOException
    {
        server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), port ), 0 );
        executor = Executors.newCachedThreadPool( r ->
        {
            Thread t = new Thread( r, "TrackServer" );
            t.setDaemon( true );
            return t;
        } );
        server.setExecutor( executor );
        server.createContext( "/", this::handle );
        server.start();
    }

    public synchronized void stop()
    {
        if ( server != null )
        {
            server.stop( 0 );
            executor.shutdownNow();
            server = null;
        }
    }

    // The port in use (the bound one once started, so port 0 works too)
    public synchronized int getPort()
    {
        return server != null ? server.getAddress().getPort() : port;
    }

    private void handle( HttpExchange ex ) throws IOException
    {
        try
        {
            String method = ex.getRequestMethod();
            if ( !method.equals( "GET" ) && !method.equals( "HEAD" ) )
            {
                send( ex, HttpURLConnection.HTTP_BAD_METHOD, "text/plain", "405 Method Not Allowed\n".getBytes( StandardCharsets.UTF_8 ) );
                return;
            }
            String path = ex.getRequestURI().getPath();
            if ( path.equals( "/stream" ) )
            {
                stream( ex );
            }
            else if ( path.equals( "/7.html" ) )
            {
                send( ex, HttpURLConnection.HTTP_OK, "text/html", statusPage().getBytes( StandardCharsets.UTF_8 ) );
            }
            else
            {
                file( ex, path );
            }
        }
        finally
        {
            ex.close();
        }
    }

    private void file( HttpExchange ex, String path ) throws IOException
    {
        File root = folder.getCanonicalFile();
        File f = new File( root, path ).getCanonicalFile();
        if ( !f.toPath().startsWith( root.toPath() ) || !f.isFile() )
        {
            send( ex, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", "404 Not Found\n".getBytes( StandardCharsets.UTF_8 ) );
            return;
        }
        String name = f.getName();
        String type = name.endsWith( ".mp3" ) ? "audio/mpeg"
                : name.endsWith( ".m3u" ) ? "audio/x-mpegurl" : "application/octet-stream";
        send( ex, HttpURLConnection.HTTP_OK, type, Files.readAllBytes( f.toPath() ) );
    }

    private void send( HttpExchange ex, int code, String type, byte[] body ) throws IOException
    {
        ex.getResponseHeaders().set( "Content-Type", type );
        if ( ex.getRequestMethod().equals( "HEAD" ) )
        {
            // HEAD: the length goes in the header, no body
            ex.getResponseHeaders().set( "Content-Length", Integer.toString( body.length ) );
            ex.sendResponseHeaders( code, -1 );
            return;
        }
        ex.sendResponseHeaders( code, body.length );
        try ( OutputStream out = ex.getResponseBody() )
        {
            out.write( body );
        }
    }

    // Sends silent frames at the stream's bitrate, with no length, until the client goes away
    private void stream( HttpExchange ex ) throws IOException
    {
        // The stream is answered with an HTTP status line and icy headers, while a Shoutcast v1
        // server answers a listener with an "ICY 200 OK" line.
        ex.getResponseHeaders().set( "Content-Type", "audio/mpeg" );
        ex.getResponseHeaders().set( "icy-br", Integer.toString( BITRATE ) );
        ex.getResponseHeaders().set( "icy-name", "Stub Radio" );
        if ( ex.getRequestMethod().equals( "HEAD" ) )
        {
            ex.sendResponseHeaders( HttpURLConnection.HTTP_OK, -1 );
            return;
        }
        ex.sendResponseHeaders( HttpURLConnection.HTTP_OK, 0 );
        listenerJoined( ex.getRemoteAddress().getAddress().getHostAddress() );
        try ( OutputStream out = ex.getResponseBody() )
        {
            for ( int i = 0; ; i++ )
            {
                out.write( SILENT_FRAME );
                out.flush();
                if ( i >= 38 )
                {
                    Thread.sleep( 26 ); // about real time, after a first second sent at once
                }
            }
        }
        catch ( IOException | InterruptedException e )
        {
            // the client went away, or the server stops
        }
        finally
        {
            listenerLeft();
        }
    }

    private synchronized void listenerJoined( String address )
    {
        currentListeners++;
        peakListeners = Math.max( peakListeners, currentListeners );
        uniqueListeners.add( address );
    }

    private synchronized void listenerLeft()
    {
        currentListeners--;
    }

    // CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
    private synchronized String statusPage()
    {
        // The stream-status field is always 1 and the title never changes in this stub, whereas a
        // Shoutcast v1 server reports 0 there when no source is connected and shows the title of
        // what is playing.
        return "<html><body>" + currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                + uniqueListeners.size() + "," + BITRATE + "," + SONG_TITLE + "</body></html>";
    }
}
