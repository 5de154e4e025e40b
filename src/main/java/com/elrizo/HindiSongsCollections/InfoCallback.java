package com.elrizo.HindiSongsCollections;

//
// Receives the tags of a track from AssetTrackInfoTask or RemoteInfoTask.
//
interface InfoCallback
{
    // info is null when the tags could not be read
    void onTrackInfo( TrackInfo info );
}
