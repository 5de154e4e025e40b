/*
 * Keeps per-track cache state in a LinkedHashMap keyed by track URL in access order, so every get
 * or put moves the key to the tail and the head is the least recently touched. Each setter reads
 * the current CacheItem (or the shared empty one), builds a replacement with one field changed and
 * puts it back, firing statusListener only when the state really changes. When maxSize is positive
 * and exceeded, the eldest entry is evicted and its cached file deleted, with deleteListener told
 * the outcome. readFrom and writeTo persist the map in a versioned binary layout.
 */
package com.elrizo.HindiSongsCollections;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

//
// The in-memory audio cache index: track URL -> CacheItem, most recently used last, plus the cache directory.
//
public final class AudioCacheMap
{
    public interface FileDeleteListener
    {
        void onFileDeleted( String key, String filePath, boolean isDeleted );
    }

    /**
     * maxSize 0 turns eviction off and no delete listener is set, so this shared instance never
     * removes files.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap( 0, null );

    private static final int VERSION = 1;

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items;

    /**
     * Assigned directly by package code; while null, status changes are not reported.
     */
    AudioCacheController.CacheStatusListener statusListener;
    FileDeleteListener deleteListener;

    public AudioCacheMap( int maxSize, FileDeleteListener deleteListener )
    {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;

        // access order; past maxSize the least recently used entry goes
        items = new LinkedHashMap<String, CacheItem>( 16, 0.75f, true )
        {
            @Override
            protected boolean removeEldestEntry( Map.Entry<String, CacheItem> eldest )
            {
                // Called by put after inserting; with maxSize 3, a fourth distinct key makes size
                // 4 and evicts the head. Reads through get also reorder, so looking an item up
                // counts as use.
                if ( AudioCacheMap.this.maxSize > 0 && size() > AudioCacheMap.this.maxSize )
                {
                    dropped( eldest.getKey(), eldest.getValue() );
                    return true;
                }
                return false;
            }
        };
    }

    // an evicted entry takes its cached file with it
    private void dropped( String key, CacheItem item )
    {
        // Only entries flagged cached own a file; an empty fileName resolves to "" and is skipped.
        if ( item.cached )
        {
            String path = resolve( item.fileName );
            if ( path.length() > 0 )
            {
                File file = new File( path );
                // A file that is already gone counts as deleted, so the listener gets true for it.
                boolean deleted = !file.exists() || file.delete();
                if ( deleteListener != null )
                {
                    deleteListener.onFileDeleted( key, path, deleted );
                }
            }
        }
    }

    private String resolve( String name )
    {
        if ( name == null || name.length() == 0 )
        {
            return "";
        }
        // Absolute names, such as those createPath returns, are used as they are; relative ones
        // are placed under getDirectory().
        if ( new File( name ).isAbsolute() )
        {
            return name;
        }
        return getDirectory() + name;
    }

    private void notifyStatus( String key, CacheItem.CacheState oldState, CacheItem.CacheState newState )
    {
        if ( oldState != newState && statusListener != null )
        {
            statusListener.onStatusChanged( key, newState );
        }
    }

    private synchronized List<Map.Entry<String, CacheItem>> entries()
    {
        // Copies the entries under this map's own lock, so mergeFrom can iterate them without
        // holding both maps' locks at once.
        return new ArrayList<>( items.entrySet() );
    }

    // other's entries win
    public void mergeFrom( AudioCacheMap other )
    {
        if ( other == null || other == this )
        {
            return;
        }
        List<Map.Entry<String, CacheItem>> entries = other.entries();
        synchronized ( this )
        {
            for ( Map.Entry<String, CacheItem> entry : entries )
            {
                // Each put counts as an access and can trigger eviction, so merging many entries
                // into a bounded map may delete the cached files of older ones.
                items.put( entry.getKey(), entry.getValue() );
            }
        }
    }

    // the app's own external cache dir, with a trailing '/'
    public String getDirectory()
    {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/com.elrizo.HindiSongsCollections/cache/";
    }

    // a new unique file path in the cache dir for the key's URL
    public synchronized String createPath( String key )
    {
        String dir = getDirectory();
        String name = URLUtil.guessFileName( key, null, null );
        String base = name;
        String extension = "";
        int dot = name.lastIndexOf( '.' );
        // dot > 0 keeps a leading-dot name such as .hidden whole instead of treating all of it as
        // extension.
        if ( dot > 0 )
        {
            base = name.substring( 0, dot );
            extension = name.substring( dot );
        }

        File file = new File( dir + name );
        // Probes for a free name: song.mp3, then song_0001.mp3, song_0002.mp3 and so on, with n in
        // four-digit lowercase hex, so the tenth retry is song_000a.mp3.
        for ( int n = 1; file.exists(); n++ )
        {
            file = new File( dir + base + String.format( Locale.US, "_%04x", n ) + extension );
        }
        return file.getAbsolutePath();
    }

    public synchronized void setPath( String key, String path )
    {
        CacheItem item = getItem( key );
        // Setters on an untracked key create an entry from CacheItem.empty() defaults.
        items.put( key, new CacheItem( item.progress, item.state, item.cached, path ) );
    }

    // a tracked key gives its item's file, anything else is taken as a file name
    public synchronized String getPath( String keyOrName )
    {
        CacheItem item = items.get( keyOrName );
        return resolve( item != null ? item.fileName : keyOrName );
    }

    public synchronized String getName( String key )
    {
        String fileName = getItem( key ).fileName;
        // Keeps only the part after the last '/'; a name without one comes back whole because
        // lastIndexOf gives -1, and an untracked key gives "".
        return fileName.substring( fileName.lastIndexOf( '/' ) + 1 );
    }

    public synchronized CacheItem getItem( String key )
    {
        CacheItem item = items.get( key );
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem( String key )
    {
        return items.containsKey( key );
    }

    public synchronized boolean isCached( String key )
    {
        return getItem( key ).cached;
    }

    public synchronized void setCached( String key, boolean cached )
    {
        CacheItem item = getItem( key );
        items.put( key, new CacheItem( item.progress, item.state, cached, item.fileName ) );
    }

    public synchronized CacheItem.CacheState getStatus( String key )
    {
        return getItem( key ).state;
    }

    public synchronized void setStatus( String key, CacheItem.CacheState status )
    {
        CacheItem item = getItem( key );
        items.put( key, new CacheItem( item.progress, status, item.cached, item.fileName ) );
        // Compared against the old item's state, so setting the same status twice notifies only
        // once.
        notifyStatus( key, item.state, status );
    }

    public synchronized void setProgress( String key, int progress )
    {
        CacheItem item = getItem( key );
        items.put( key, new CacheItem( progress, item.state, item.cached, item.fileName ) );
    }

    public synchronized void setProgressAndStatus( String key, int progress, CacheItem.CacheState status )
    {
        CacheItem item = getItem( key );
        items.put( key, new CacheItem( progress, status, item.cached, item.fileName ) );
        notifyStatus( key, item.state, status );
    }

    // replaces the contents: int version, int count, then (UTF key, item) x count
    public synchronized void readFrom( DataInputStream in ) throws IOException
    {
        int version = in.readInt();
        // Any other version aborts before clearing, leaving the current entries untouched.
        if ( version != VERSION )
        {
            throw new IOException( "Unknown audio cache version " + version );
        }
        int count = in.readInt();
        items.clear();
        for ( int i = 0; i < count; i++ )
        {
            String key = in.readUTF();
            // Each put during loading also runs eviction, so a stream with more than maxSize
            // entries keeps only the last ones and deletes the files of earlier cached ones.
            items.put( key, CacheItem.read( in ) );
        }
    }

    public synchronized void writeTo( DataOutputStream out ) throws IOException
    {
        out.writeInt( VERSION );
        out.writeInt( items.size() );
        // Iterating entrySet does not count as access, so entries are saved in their current
        // recency order and readFrom rebuilds that order.
        for ( Map.Entry<String, CacheItem> entry : items.entrySet() )
        {
            out.writeUTF( entry.getKey() );
            entry.getValue().write( out );
        }
    }
}
