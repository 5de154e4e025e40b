package com.elrizo.HindiSongsCollections;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//
// Fetches the Shoutcast /7.html status page of a live stream and reports it as a StreamInfo.
//
final class RemoteTrackInfoTask extends TrackInfoTask<String, StreamInfo>
{
    // Receives the result; onError (if any) comes first, then onResult, both on the UI thread
    interface ResultListener
    {
        // info is StreamInfo.empty() on failure
        void onResult( StreamInfo info );

        // url is the one passed to execute(); -1 and -3: it will never give a 7.html, other codes are transient
        void onError( String url, int code );
    }

    /**
     * Non-greedy with DOTALL: the text of the first body element only, even when it spans several
     * lines.
     */
    private static final Pattern BODY = Pattern.compile( "<body>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL );

    private final ResultListener listener;
    private String url;
    /**
     * Stays 0 on success; every early return sets it before returning StreamInfo.empty().
     */
    private int error;      // 0, or the code for onError

    RemoteTrackInfoTask( ResultListener listener )
    {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground( String... urls )
    {
        // Only the first URL is used; onError reports this one.
        url = urls[0];

        // the page sits at the server root, whatever the stream path
        URL page;
        try
        {
            URL streamUrl = new URL( url );
            // -3 because no other scheme will ever serve a 7.html page.
            if ( !streamUrl.getProtocol().equals( "http" ) && !streamUrl.getProtocol().equals( "https" ) )
            {
                error = -3;
                return StreamInfo.empty();
            }
            page = new URL( streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html" );
        }
        catch ( MalformedURLException e )
        {
            error = -3;
            return StreamInfo.empty();
        }

        String html;
        try
        {
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            try
            {
                // Shoutcast sends the stream itself to non-browser agents
                connection.setRequestProperty( "User-Agent", "Mozilla/5.0 (compatible)" );
                connection.setConnectTimeout( 10000 );
                connection.setReadTimeout( 10000 );
                // A non-200 answer counts as permanent (-3), not as a transient failure.
                if ( connection.getResponseCode() != HttpURLConnection.HTTP_OK )
                {
                    error = -3;
                    return StreamInfo.empty();
                }
                html = read( connection );
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch ( IOException e )
        {
            // A timeout, refused connection or broken read is transient (-2).
            error = -2;
            return StreamInfo.empty();
        }

        // CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
        Matcher body = BODY.matcher( html );
        // The limit of 7 keeps commas in SONGTITLE inside the last field. For example,
        // "3,1,9,100,7,128,Artist, Song" gives the title "Artist, Song".
        String[] fields = body.find() ? body.group( 1 ).split( ",", 7 ) : new String[0];
        // A page without a body, or with fewer than seven fields, is not a status line (-1).
        if ( fields.length < 7 )
        {
            error = -1;
            return StreamInfo.empty();
        }
        int[] numbers = new int[6];
        try
        {
            for ( int i = 0; i < 6; i++ )
            {
                // Only the six numeric fields are parsed; padding around them is allowed.
                numbers[i] = Integer.parseInt( fields[i].trim() );
            }
        }
        catch ( NumberFormatException e )
        {
            error = -1;
            return StreamInfo.empty();
        }
        // The title arrives HTML-encoded, so entities such as &amp; are decoded here.
        String title = Html.fromHtml( fields[6] ).toString().trim();
        return new StreamInfo( numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], title );
    }

    // not called when cancelled
    @Override
    protected void onPostExecute( StreamInfo info )
    {
        // The error goes first so the listener knows the cause before it gets the empty result.
        if ( error != 0 )
        {
            listener.onError( url, error );
        }
        listener.onResult( info );
    }

    // the first few KB of the page
    private static String read( HttpURLConnection connection ) throws IOException
    {
        Reader reader = new InputStreamReader( connection.getInputStream(), StandardCharsets.UTF_8 );
        try
        {
            char[] buffer = new char[4096];
            int length = 0;
            int count;
            // The loop stops at 4096 chars or at the end of the stream. A body that starts past
            // that point is not found, which gives -1.
            while ( length < buffer.length && ( count = reader.read( buffer, length, buffer.length - length ) ) > 0 )
            {
                length += count;
            }
            return new String( buffer, 0, length );
        }
        finally
        {
            reader.close();
        }
    }
}
