package com.elrizo.HindiSongsCollections;

import android.os.Environment;

//
// Checks of the external storage that holds the audio cache.
//
public final class NetworkUtils
{
    private NetworkUtils()
    {
    }

    // cached files can still be read
    public static boolean isCacheAvailable()
    {
        String state = Environment.getExternalStorageState();
        // A read-only mount still counts here: cached files can be read, while isCacheWritable
        // stays false.
        return Environment.MEDIA_MOUNTED.equals( state ) || Environment.MEDIA_MOUNTED_READ_ONLY.equals( state );
    }

    // the cache can be written: downloads and deletes may run
    public static boolean isCacheWritable()
    {
        return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
    }
}
