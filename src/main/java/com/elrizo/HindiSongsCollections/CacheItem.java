/*
 * Value of one AudioCacheMap entry: progress, state, cached flag and file name, with a null file
 * name stored as empty. read and write use the same field order (int, UTF state name, boolean, UTF
 * name), so a written item reads back with the same values.
 */
package com.elrizo.HindiSongsCollections;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

//
// The cache state of one tracked track (immutable; AudioCacheMap replaces it on every change).
//
public final class CacheItem
{
    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    private static final CacheItem EMPTY = new CacheItem( 0, CacheState.NONE, false, "" );

    // playback position in milliseconds
    public final int progress;
    public final CacheState state;
    // the file is downloaded and kept
    public final boolean cached;
    // the cached file (absolute path)
    public final String fileName;

    CacheItem( int progress, CacheState state, boolean cached, String fileName )
    {
        this.progress = progress;
        this.state = state;
        this.cached = cached;
        this.fileName = fileName != null ? fileName : "";
    }

    public static CacheItem empty()
    {
        return EMPTY;
    }

    static CacheItem read( DataInputStream in ) throws IOException
    {
        int progress = in.readInt();
        String stateName = in.readUTF();
        boolean cached = in.readBoolean();
        String fileName = in.readUTF();

        CacheState state;
        try
        {
            // An unrecognised state name falls back to NONE, so one bad entry does not abort
            // AudioCacheMap.readFrom.
            state = CacheState.valueOf( stateName );
        }
        catch ( IllegalArgumentException e )
        {
            state = CacheState.NONE;
        }
        return new CacheItem( progress, state, cached, fileName );
    }

    void write( DataOutputStream out ) throws IOException
    {
        out.writeInt( progress );
        // States are stored by name, so reordering the enum constants keeps saved data readable,
        // while a renamed constant reads back as NONE.
        out.writeUTF( state.name() );
        out.writeBoolean( cached );
        out.writeUTF( fileName );
    }
}
