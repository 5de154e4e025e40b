package com.elrizo.HindiSongsCollections;

//
// The server stats of a live stream, from its Shoutcast /7.html page.
//
final class StreamInfo
{
    private static final StreamInfo EMPTY = new StreamInfo( 0, 0, 0, 0, 0, 0, "" );

    final int currentListeners;
    final int online;           // != 0 when the source is connected
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;          // kbps
    private final String songTitle;

    StreamInfo( int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle )
    {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    // the current song, "" when none
    String getSongTitle()
    {
        return songTitle;
    }

    // the one "no info" instance; callers compare by identity
    static StreamInfo empty()
    {
        return EMPTY;
    }
}
