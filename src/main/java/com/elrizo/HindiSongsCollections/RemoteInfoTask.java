package com.elrizo.HindiSongsCollections;

//
// Reads the tags (artist, album, year) of a remote, non-live track.
//
final class RemoteInfoTask extends TrackInfoTask<String, TrackInfo>
{
    private final InfoCallback callback;

    RemoteInfoTask( InfoCallback callback )
    {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground( String... urls )
    {
        return readTags( null, urls[0] );
    }

    // runs on the UI thread, and not at all when cancelled
    @Override
    protected void onPostExecute( TrackInfo info )
    {
        callback.onTrackInfo( info );
    }
}
