package com.elrizo.HindiSongsCollections;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

//
// Common type of the track info tasks; an activity holds the running one in a single field.
//
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
    // reads artist, album and year of an asset (afd) or else a remote file (url); null on failure
    static TrackInfo readTags( AssetFileDescriptor afd, String url )
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            if ( afd != null )
            {
                retriever.setDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength() );
            }
            else
            {
                retriever.setDataSource( url, new HashMap<String, String>() );
            }

            String artist = tag( retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST );
            if ( artist.length() == 0 )
            {
                artist = tag( retriever, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST );
            }
            String album = tag( retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM );
            String year = tag( retriever, MediaMetadataRetriever.METADATA_KEY_YEAR );
            if ( year.length() == 0 )
            {
                String date = tag( retriever, MediaMetadataRetriever.METADATA_KEY_DATE );
                year = date.length() > 4 ? date.substring( 0, 4 ) : date;
            }
            return new TrackInfo( artist, album, year );
        }
        catch ( RuntimeException e )
        {
            return null;
        }
        finally
        {
            try
            {
                retriever.release();
            }
            catch ( IOException e )
            {
                // nothing left to free
            }
            if ( afd != null )
            {
                try
                {
                    afd.close();
                }
                catch ( IOException e )
                {
                    // nothing left to free
                }
            }
        }
    }

    // a tag's value, "" when missing
    private static String tag( MediaMetadataRetriever retriever, int key )
    {
        String value = retriever.extractMetadata( key );
        return value != null ? value : "";
    }
}
