/*
 * Downloads one URL to one file for each queued request, on the IntentService worker thread, which
 * handles requests one at a time. Cancels take a different path: onStartCommand runs on the main
 * thread before a request is queued, records each cancel per URL with its timestamp, and raises
 * the shared volatile cancelled flag when that URL is the one downloading now. onHandleIntent
 * checks a request against the recorded cancels and skips an existing target unless overwrite is
 * set; otherwise download() streams into a ".part" file and renames it. Each outcome is reported
 * as a local broadcast carrying the source URL and cache file name.
 */
package com.elrizo.HindiSongsCollections;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

//
// Downloads one URL into one file per request, in order, and broadcasts its progress.
//
public class FileDownloader extends IntentService
{
    /**
     * Every action and extra name starts with the package name, so these broadcasts and extras
     * cannot clash with other apps' names.
     */
    private static final String PREFIX = "com.elrizo.HindiSongsCollections.";

    /**
     * Handled in onStartCommand, so it can stop a download already running instead of waiting
     * behind it in the queue.
     */
    static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";

    /**
     * The DOWNLOADING, PROGRESS, CANCELLED and ERROR broadcasts carry the fields set by
     * broadcast(); DOWNLOADED carries the request's extras instead.
     */
    static final String BROADCAST_DOWNLOADING = PREFIX + "FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = PREFIX + "FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = PREFIX + "FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = PREFIX + "FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = PREFIX + "FileDownloader.broadcast.ERROR";

    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    /**
     * On a cancel intent this is when the cancel was made (now if absent). On a download request
     * it is when the request was made (0 if absent). The two are compared in onHandleIntent.
     */
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    private static final String EXTRA_OVERWRITE = PREFIX + "extra.OVERWRITE";
    /**
     * A list of MIME type prefixes; a response whose Content-Type starts with any of them is
     * rejected.
     */
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = PREFIX + "extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = PREFIX + "extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /**
     * In milliseconds: 15 s to connect, 30 s for each read. PROGRESS_INTERVAL is the minimum gap
     * between two progress broadcasts.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;
    private static final long PROGRESS_INTERVAL = 250;

    // URL -> time of its latest cancel request
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    /**
     * Written on the main thread (onStartCommand, onDestroy) and on the worker thread, hence
     * volatile.
     */
    private volatile String currentUri;
    private volatile boolean cancelled;

    public FileDownloader()
    {
        super( "FileDownloader" );
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        if ( intent != null && ACTION_CANCEL.equals( intent.getAction() ) )
        {
            String fromUri = intent.getStringExtra( EXTRA_FROM_URI );
            if ( fromUri != null )
            {
                // A later cancel for the same URL replaces the earlier time. Example: a cancel
                // stamped 1000 skips a queued request stamped 900, but not one stamped 1200.
                cancels.put( fromUri, intent.getLongExtra( EXTRA_TIMESTAMP, System.currentTimeMillis() ) );
                // Only the URL being downloaded now is stopped through the flag; requests still
                // queued are caught by the map check in onHandleIntent.
                if ( fromUri.equals( currentUri ) )
                {
                    cancelled = true;
                }
            }
        }
        // The superclass queues the intent for onHandleIntent, including cancel intents, which are
        // dropped there.
        return super.onStartCommand( intent, flags, startId );
    }

    @Override
    public void onDestroy()
    {
        // Makes a running copy loop stop at its next chunk and discard the partial file.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( Intent request )
    {
        // Cancel intents have already done their work in onStartCommand.
        if ( request == null || ACTION_CANCEL.equals( request.getAction() ) )
        {
            return;
        }

        String fromUri = request.getStringExtra( EXTRA_FROM_URI );
        String toPath = request.getStringExtra( EXTRA_TO_PATH );
        String cacheFileName = request.getStringExtra( EXTRA_AUDIO_CACHE_FILENAME );

        // Either field may be null here, so the error broadcast may carry a null URL.
        if ( fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0 )
        {
            sendError( fromUri, cacheFileName, "Missing source or target" );
            return;
        }

        // set before looking at the recorded cancels, so a cancel arriving now is seen one way or the other
        currentUri = fromUri;
        // Clears a flag that a cancel of the previous URL may have left set.
        cancelled = false;
        try
        {
            Long cancelTime = cancels.get( fromUri );
            // The request is dropped when the recorded cancel is as new as or newer than the
            // request. A request without a timestamp counts as 0, so any cancel recorded earlier
            // for the URL drops it.
            if ( cancelTime != null && cancelTime >= request.getLongExtra( EXTRA_TIMESTAMP, 0L ) )
            {
                send( broadcast( BROADCAST_CANCELLED, fromUri, cacheFileName ) );
                return;
            }

            File target = new File( toPath );
            // An existing file is reported as downloaded without going to the network.
            if ( !request.getBooleanExtra( EXTRA_OVERWRITE, false ) && target.exists() )
            {
                sendDownloaded( request, target );
                return;
            }

            download( request, fromUri, target, cacheFileName );
        }
        finally
        {
            // Once cleared, a cancel for this URL only goes into the map.
            currentUri = null;
        }
    }

    private void download( Intent request, String fromUri, File target, String cacheFileName )
    {
        // Bytes go to a sibling ".part" file, so the target only appears once it is complete,
        // through the rename below.
        File part = new File( target.getPath() + ".part" );
        HttpURLConnection connection = null;
        try
        {
            // lets the system create the app's own external dir
            getExternalCacheDir();
            // The result of mkdirs is not checked; if the folder is missing, opening the output
            // stream throws and the catch below reports it.
            File parent = target.getParentFile();
            if ( parent != null )
            {
                parent.mkdirs();
            }

            connection = (HttpURLConnection) new URL( fromUri ).openConnection();
            connection.setRequestMethod( "GET" );
            String accept = request.getStringExtra( EXTRA_ACCEPT_HEADER );
            if ( accept != null )
            {
                connection.setRequestProperty( "Accept", accept );
            }
            connection.setInstanceFollowRedirects( true );
            connection.setConnectTimeout( CONNECT_TIMEOUT );
            connection.setReadTimeout( READ_TIMEOUT );

            // This call sends the request. Any code outside 2xx ends the download with an error
            // such as "HTTP 404".
            int code = connection.getResponseCode();
            if ( code < 200 || code > 299 )
            {
                sendError( fromUri, cacheFileName, "HTTP " + code );
                return;
            }

            // e.g. an HTML error page
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra( EXTRA_UNACCEPTABLE_MIME_TYPES );
            if ( contentType != null && unacceptable != null )
            {
                for ( String type : unacceptable )
                {
                    // Prefix match, so "text/html; charset=utf-8" is caught by "text/html".
                    if ( contentType.startsWith( type ) )
                    {
                        sendError( fromUri, cacheFileName, "Unacceptable content type " + contentType );
                        return;
                    }
                }
            }

            Intent downloading = broadcast( BROADCAST_DOWNLOADING, fromUri, cacheFileName );
            downloading.putExtra( EXTRA_TO_PATH, target.getAbsolutePath() );
            send( downloading );

            // getContentLength gives -1 when the length is unknown; it is clamped so receivers get
            // a total of 0.
            long total = Math.max( connection.getContentLength(), 0 );
            long done = 0;
            long lastProgress = SystemClock.elapsedRealtime();
            try ( InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream( part ) )
            {
                byte[] buffer = new byte[8192];
                int n;
                // The flag is tested before each read, so a cancel takes effect after the current
                // read returns.
                while ( !cancelled && ( n = in.read( buffer ) ) != -1 )
                {
                    out.write( buffer, 0, n );
                    done += n;

                    long now = SystemClock.elapsedRealtime();
                    // Throttles broadcasts. Example: with a chunk every 10 ms, about one in 25
                    // chunks sends progress, and the first is sent only 250 ms after the start.
                    if ( now - lastProgress >= PROGRESS_INTERVAL )
                    {
                        lastProgress = now;
                        Intent progress = broadcast( BROADCAST_PROGRESS, fromUri, cacheFileName );
                        progress.putExtra( EXTRA_TO_PATH, target.getAbsolutePath() );
                        progress.putExtra( EXTRA_PROGRESS_BYTES, done );
                        progress.putExtra( EXTRA_TOTAL_BYTES, total );
                        send( progress );
                    }
                }
            }

            // The target itself is never touched on cancel.
            if ( cancelled )
            {
                part.delete();
                send( broadcast( BROADCAST_CANCELLED, fromUri, cacheFileName ) );
                return;
            }

            // renameTo reports failure only by returning false; throwing routes it through the
            // catch, which deletes the part file and sends an error.
            if ( !part.renameTo( target ) )
            {
                throw new IOException( "Unable to rename " + part + " to " + target );
            }
            sendDownloaded( request, target );
        }
        catch ( Exception e )
        {
            // Every failure, including a malformed URL or a failed open, deletes the partial file
            // and broadcasts ERROR. When the exception has no message, its class name is sent.
            part.delete();
            sendError( fromUri, cacheFileName, e.getMessage() != null ? e.getMessage() : e.getClass().getName() );
        }
        finally
        {
            if ( connection != null )
            {
                // Runs on every path, the early returns included.
                connection.disconnect();
            }
        }
    }

    private Intent broadcast( String action, String fromUri, String cacheFileName )
    {
        Intent intent = new Intent( action );
        intent.putExtra( EXTRA_FROM_URI, fromUri );
        intent.putExtra( EXTRA_AUDIO_CACHE_FILENAME, cacheFileName );
        return intent;
    }

    // carries the request's extras (AUTOPLAY, AUTOPLAY_INTENT, ...) on to the service
    private void sendDownloaded( Intent request, File target )
    {
        Intent intent = new Intent( BROADCAST_DOWNLOADED );
        // Extras are never null here, because fromUri was read from them. TO_PATH is then replaced
        // with the absolute path.
        intent.putExtras( request.getExtras() );
        intent.putExtra( EXTRA_TO_PATH, target.getAbsolutePath() );
        send( intent );
    }

    private void sendError( String fromUri, String cacheFileName, String message )
    {
        Intent intent = broadcast( BROADCAST_ERROR, fromUri, cacheFileName );
        intent.putExtra( EXTRA_ERROR_MESSAGE, message );
        send( intent );
    }

    private void send( Intent intent )
    {
        // The intent then matches only receivers whose IntentFilter also lists CATEGORY_DEFAULT.
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        // Delivered only inside this app's process.
        LocalBroadcastManager.getInstance( this ).sendBroadcast( intent );
    }
}
