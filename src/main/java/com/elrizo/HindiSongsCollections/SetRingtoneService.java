/*
 * Takes an AudioItem, an optional asset folder and a RingtoneManager type from the intent, copies
 * the track's bytes from the app's assets or over HTTP into the shared folder for that type,
 * registers the copy in MediaStore and makes it the default sound of that type. From Android Q on
 * it writes through a pending MediaStore entry addressed by relative path; before Q it writes a
 * file in the public directory and inserts a row pointing at its path. A run ends with a local
 * broadcast, RINGTONE_SET or ERROR, carrying the type, and on failure whatever was inserted or
 * written is deleted first.
 */
package com.elrizo.HindiSongsCollections;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

//
// Copies a track to the shared Ringtones / Notifications / Alarms folder and makes it the default sound of that type.
//
public class SetRingtoneService extends IntentService
{
    /**
     * Namespaces both the intent extras and the broadcast actions, so senders and receivers must
     * build their keys from this same string.
     */
    private static final String PREFIX = "com.elrizo.HindiSongsCollections.SetRingtoneService.";

    /**
     * The name handed to IntentService names its worker thread.
     */
    public SetRingtoneService()
    {
        super( "SetRingtoneService" );
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time.
     */
    @Override
    protected void onHandleIntent( Intent intent )
    {
        AudioItem item = intent.getParcelableExtra( PREFIX + "AUDIO_ITEM" );
        String folder = intent.getStringExtra( PREFIX + "AUDIO_FOLDER" );
        // A missing extra gives -1, which matches none of the three types below and so ends in the
        // ERROR report.
        int type = intent.getIntExtra( PREFIX + "RINGTONE_TYPE", -1 );

        // Stays null for any type other than ringtone, notification or alarm, which is what sends
        // those types to the error report.
        String directory = null;
        if ( type == RingtoneManager.TYPE_RINGTONE )
        {
            directory = Environment.DIRECTORY_RINGTONES;
        }
        else if ( type == RingtoneManager.TYPE_NOTIFICATION )
        {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        }
        else if ( type == RingtoneManager.TYPE_ALARM )
        {
            directory = Environment.DIRECTORY_ALARMS;
        }

        // A live stream has no file to copy; the error broadcast carries the type as received,
        // which may be -1.
        if ( ( item == null ) || item.type.isLiveStream() || ( directory == null ) )
        {
            report( PREFIX + "ERROR", type );
            return;
        }

        String name = Uri.parse( item.uri ).getLastPathSegment();
        if ( ( name == null ) || ( name.length() == 0 ) )
        {
            // With an empty title the name becomes just ".mp3".
            name = item.title + ".mp3";
        }
        // The extension is the text after the last dot, lowercased; with no dot lastIndexOf is -1,
        // so the whole name is looked up as the extension.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension( name.substring( name.lastIndexOf( '.' ) + 1 ).toLowerCase() );
        if ( mimeType == null )
        {
            mimeType = "audio/mpeg";
        }

        ContentValues values = new ContentValues();
        // An empty item title falls back to the file name.
        values.put( MediaStore.MediaColumns.TITLE, ( item.title.length() > 0 ) ? item.title : name );
        values.put( MediaStore.MediaColumns.MIME_TYPE, mimeType );
        // Only one of the three flags is true, since type is known here to be one of the three.
        values.put( MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE );
        values.put( MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION );
        values.put( MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM );
        values.put( MediaStore.Audio.AudioColumns.IS_MUSIC, false );

        ContentResolver resolver = getContentResolver();
        Uri uri = null;
        File file = null;
        // The source stream is closed on leaving this block; an exception while opening it also
        // reaches the catch below, with uri and file still null so nothing is deleted.
        try ( InputStream in = openSource( item, folder ) )
        {
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q )
            {
                // The trailing slash gives the stored form of a relative path, so the query below
                // finds copies made earlier.
                String relativePath = directory + "/";
                try ( Cursor earlier = resolver.query( MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.MediaColumns._ID },
                        MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                        new String[] { relativePath, name }, null ) )
                {
                    // Earlier entries with the same name in the same folder are removed, so each
                    // set replaces the last copy instead of adding another beside it.
                    while ( ( earlier != null ) && earlier.moveToNext() )
                    {
                        resolver.delete( ContentUris.withAppendedId( MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, earlier.getLong( 0 ) ), null, null );
                    }
                }
                values.put( MediaStore.MediaColumns.DISPLAY_NAME, name );
                values.put( MediaStore.MediaColumns.RELATIVE_PATH, relativePath );
                // The entry stays pending while its bytes are written and is released by the
                // update after the copy.
                values.put( MediaStore.MediaColumns.IS_PENDING, 1 );
                uri = resolver.insert( MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values );
                // A failed insert is turned into an exception so the catch reports ERROR.
                if ( uri == null )
                {
                    throw new IOException( "MediaStore insert failed" );
                }
                try ( OutputStream out = resolver.openOutputStream( uri ) )
                {
                    copy( in, out );
                }
                ContentValues done = new ContentValues();
                done.put( MediaStore.MediaColumns.IS_PENDING, 0 );
                resolver.update( uri, done, null, null );
            }
            else
            {
                // If the folder still does not exist after mkdirs, the FileOutputStream below
                // throws and the catch reports ERROR.
                File dir = Environment.getExternalStoragePublicDirectory( directory );
                dir.mkdirs();
                // The file is assigned before writing, so a partly written file is deleted on
                // failure.
                file = new File( dir, name );
                try ( OutputStream out = new FileOutputStream( file ) )
                {
                    copy( in, out );
                }
                String path = file.getAbsolutePath();
                Uri collection = MediaStore.Audio.Media.getContentUriForPath( path );
                // Drops any row already registered for this path, so the insert below does not add
                // a second one.
                resolver.delete( collection, MediaStore.MediaColumns.DATA + "=?", new String[] { path } );
                values.put( MediaStore.MediaColumns.DATA, path );
                // The size is read after the copy's stream has been closed.
                values.put( MediaStore.MediaColumns.SIZE, file.length() );
                uri = resolver.insert( collection, values );
                if ( uri == null )
                {
                    throw new IOException( "MediaStore insert failed" );
                }
            }

            RingtoneManager.setActualDefaultRingtoneUri( this, type, uri );
            report( PREFIX + "RINGTONE_SET", type );
        }
        catch ( Exception e )
        {
            // Remove what was written so far
            if ( uri != null )
            {
                // Deletes the inserted MediaStore entry, pending or not.
                resolver.delete( uri, null, null );
            }
            if ( file != null )
            {
                // Removes the file written before Q.
                file.delete();
            }
            report( PREFIX + "ERROR", type );
        }
    }

    // An asset of the playlist's folder, or a track on the web
    private InputStream openSource( AudioItem item, String folder ) throws IOException
    {
        if ( item.isAsset() )
        {
            // An asset sits under the folder when one is given: folder "songs" and uri "a.mp3"
            // open "songs/a.mp3".
            return getAssets().open( ( ( folder == null ) || ( folder.length() == 0 ) ) ? item.uri : folder + "/" + item.uri );
        }
        if ( item.uri.startsWith( "http:" ) || item.uri.startsWith( "https:" ) )
        {
            HttpURLConnection connection = (HttpURLConnection) new URL( item.uri ).openConnection();
            connection.setInstanceFollowRedirects( true );
            connection.setConnectTimeout( 15000 );
            connection.setReadTimeout( 15000 );
            int code = connection.getResponseCode();
            if ( code != HttpURLConnection.HTTP_OK )
            {
                // The caller never gets this connection's stream, so it is disconnected here
                // before throwing.
                connection.disconnect();
                throw new IOException( "HTTP " + code + " for " + item.uri );
            }
            // The caller's try-with-resources owns and closes this stream.
            return connection.getInputStream();
        }
        // Any scheme other than http or https, and any non-asset item, is rejected.
        throw new IOException( "Cannot read " + item.uri );
    }

    /**
     * Copies until end of stream; closing either stream is left to the callers.
     */
    private static void copy( InputStream in, OutputStream out ) throws IOException
    {
        byte[] buffer = new byte[8192];
        int count;
        while ( ( count = in.read( buffer ) ) != -1 )
        {
            out.write( buffer, 0, count );
        }
    }

    private void report( String action, int type )
    {
        // Receivers must list CATEGORY_DEFAULT in their filter for this intent to match.
        Intent intent = new Intent( action ).addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( PREFIX + "RINGTONE_TYPE", type );
        LocalBroadcastManager.getInstance( this ).sendBroadcast( intent );
    }
}
