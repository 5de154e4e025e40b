package com.elrizo.HindiSongsCollections;

import android.content.res.AssetFileDescriptor;

//
// Reads the tags (artist, album, year) of an asset track.
//
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
    private final InfoCallback callback;

    AssetTrackInfoTask( InfoCallback callback )
    {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground( AssetFileDescriptor... afds )
    {
        return readTags( afds[0], null );
    }

    // runs on the UI thread, and not at all when cancelled
    @Override
    protected void onPostExecute( TrackInfo info )
    {
        callback.onTrackInfo( info );
    }
}
