package com.elrizo.HindiSongsCollections;

//
// The tags of a track: artist, album and year ("" when missing).
//
final class TrackInfo
{
    final String artist;
    final String album;
    final String year;

    TrackInfo( String artist, String album, String year )
    {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
