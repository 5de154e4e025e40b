/*
 * Holds a fixed list of tracks and the mutable state of playing it; a current index of -1 means no
 * track. advance() and previous() move through a "play order". In SEQUENTIAL mode positions are
 * the track indexes themselves. In SHUFFLE mode a random permutation maps them, and indexAt() and
 * positionOf() translate between positions and indexes. PlaylistBuilder collects the tracks,
 * either from resource arrays or from arrays whose remote playlist entries are fetched and
 * expanded, and build() copies them into a Playlist. PlaylistLoader stores the id, name,
 * timestamp, texts and tracks as JSON; it does not store modes, current index or playback state,
 * which come back at their defaults.
 */
package com.elrizo.HindiSongsCollections;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

//
// An ordered list of tracks with its play state (current track, shuffle order, modes, playback state).
// Built by PlaylistBuilder, read from and written to the playlist file by PlaylistLoader.
//
public class Playlist
{
    public static enum ShuffleMode
    {
        SEQUENTIAL, SHUFFLE
    }

    public static enum RepeatMode
    {
        /**
         * ONE_TRACK holds the current track only when a track ends; ALL_TRACKS wraps to the start
         * at the end of the list.
         */
        OFF, ONE_TRACK, ALL_TRACKS
    }

    // why the playlist moves on: a next button, or the end of a track
    public static enum AdvanceReason
    {
        /**
         * MANUAL always wraps past the last track and ignores ONE_TRACK.
         */
        MANUAL, COMPLETED
    }

    // how the list was made
    public static enum PlaylistSource
    {
        /**
         * Not written by PlaylistLoader, so a loaded list keeps this default.
         */
        AUTOMATIC
    }

    /**
     * id is the key used by matches(); folder always equals name.
     */
    public final String id;
    public final String name;
    public final String folder;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Not written by PlaylistLoader.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String description;
    public String author;
    public String category;

    // when the tracks were built
    private final long timestamp;
    /**
     * An unmodifiable copy, so later changes to the builder's list do not reach this playlist; the
     * track count stays fixed.
     */
    private final List<AudioItem> items;
    /**
     * A permutation of 0..size()-1, built lazily by getShuffleOrder().
     */
    private List<Integer> shuffleOrder;
    private int current = -1;

    private Playlist( String id, String name, long timestamp, List<AudioItem> items )
    {
        this.id = id;
        this.name = name;
        this.folder = name;
        this.timestamp = timestamp;
        this.items = Collections.unmodifiableList( new ArrayList<AudioItem>( items ) );
    }

    // true if the track arrays hold a remote playlist to expand
    public static boolean isExpandable( Context context, int trackTypesResId, int filesResId )
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray( trackTypesResId );
        String[] files = resources.getStringArray( filesResId );
        // Arrays of different lengths count as not expandable, just as the builder adds nothing
        // from them.
        if ( types.length != files.length )
            return false;

        for ( String type : types )
        {
            // Compares the enum constant's name with the raw resource string.
            if ( AudioItem.TrackType.REMOTE_PLAYLIST.name().equals( type ) )
                return true;
        }
        return false;
    }

    public int size()
    {
        return items.size();
    }

    public AudioItem getItem( int index )
    {
        // An out-of-range index gives null instead of throwing.
        return isValidIndex( index ) ? items.get( index ) : null;
    }

    public boolean isValidIndex( int index )
    {
        return index >= 0 && index < size();
    }

    public int getCurrentIndex()
    {
        return current;
    }

    public AudioItem getCurrentItem()
    {
        return getItem( getCurrentIndex() );
    }

    public void setCurrentIndex( int index )
    {
        // An invalid index clears the current track instead of being clamped.
        current = isValidIndex( index ) ? index : -1;
    }

    public boolean isCurrentIndex( int index )
    {
        // With no current track this is true for -1.
        return index == getCurrentIndex();
    }

    // moves to the next track in play order
    public void advance( AdvanceReason reason )
    {
        int count = size();
        if ( count == 0 )
        {
            // An empty list always ends with no current track.
            current = -1;
            return;
        }
        if ( current == -1 )
        {
            // From no current track, the first track in play order is taken, whatever the reason
            // or repeat mode.
            current = indexAt( 0 );
            return;
        }
        if ( reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK )
            return;

        // Example: SHUFFLE with order [2,0,1] and current 0 gives position 1+1=2, so the current
        // track becomes 1.
        int position = positionOf( current ) + 1;
        // Example: SEQUENTIAL with 3 tracks, current 2 and COMPLETED. With OFF the position 3 is
        // past the end, so current becomes -1. With ALL_TRACKS it wraps to 0.
        if ( position >= count )
        {
            // past the last track: wrap, or stop at the end of the list
            if ( reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS )
                position = 0;
            else
            {
                current = -1;
                return;
            }
        }
        current = indexAt( position );
    }

    // moves to the previous track in play order
    public void previous()
    {
        int count = size();
        if ( count == 0 )
        {
            current = -1;
            return;
        }

        // With no current track, position 0 is used, so the step wraps to the last track in play
        // order. This wrap ignores the repeat mode.
        int position = current == -1 ? 0 : positionOf( current );
        // Example: order [2,0,1] with current 2 gives position 0, so the current track becomes the
        // one at position 2, which is track 1.
        current = indexAt( position > 0 ? position - 1 : count - 1 );
    }

    // makes a new random play order
    public void shuffle()
    {
        List<Integer> order = new ArrayList<Integer>();
        for ( int i = 0; i < size(); i++ )
            order.add( i );
        // Uses Collections' default source of randomness; the current index is left unchanged.
        Collections.shuffle( order );
        shuffleOrder = order;
    }

    // same list (same id)
    public boolean matches( Playlist other )
    {
        // A null id never matches, not even the same object (isSameAs checks identity first).
        return other != null && id != null && id.equals( other.id );
    }

    // same list, same tracks and same current track
    public boolean isSameAs( Object other )
    {
        if ( other == this )
            return true;
        if ( !( other instanceof Playlist ) )
            return false;

        Playlist playlist = (Playlist)other;
        return matches( playlist ) && hasSameTracks( playlist ) && getCurrentIndex() == playlist.getCurrentIndex();
    }

    public boolean hasSameTracks( Playlist other )
    {
        if ( other == null || other.size() != size() )
            return false;

        for ( int i = 0; i < size(); i++ )
        {
            // getItem is never null here, since i is in range; equality is whatever
            // AudioItem.equals defines.
            if ( !getItem( i ).equals( other.getItem( i ) ) )
                return false;
        }
        return true;
    }

    public int indexOf( AudioItem item )
    {
        for ( int i = 0; i < size(); i++ )
        {
            if ( getItem( i ).equals( item ) )
                return i;
        }
        return -1;
    }

    public int indexOfUri( String uri )
    {
        for ( int i = 0; i < size(); i++ )
        {
            // Returns the first track whose uri string is equal to the argument.
            if ( getItem( i ).uri.equals( uri ) )
                return i;
        }
        return -1;
    }

    public String getUri( int index )
    {
        AudioItem item = getItem( index );
        // An invalid index gives "" instead of null.
        return item != null ? item.uri : "";
    }

    // the shuffle order, made anew if missing or of another size
    private List<Integer> getShuffleOrder()
    {
        if ( shuffleOrder == null || shuffleOrder.size() != size() )
            shuffle();
        return shuffleOrder;
    }

    // track index at a position of the play order
    private int indexAt( int position )
    {
        // Switching shuffleMode keeps the current index but changes which track comes next.
        return shuffleMode == ShuffleMode.SHUFFLE ? getShuffleOrder().get( position ) : position;
    }

    // position of a track index in the play order
    private int positionOf( int index )
    {
        // A linear search of the permutation.
        return shuffleMode == ShuffleMode.SHUFFLE ? getShuffleOrder().indexOf( index ) : index;
    }

    //
    // Makes a Playlist: on the UI thread from the resource arrays, or on a playlist manager's worker thread
    // by adding tracks, where remote playlists (M3U) are fetched and expanded into their tracks; cancellable.
    //
    public static class PlaylistBuilder
    {
        private static enum State
        {
            /**
             * PENDING until addTracks starts, then RUNNING, ending DONE or FAILED. cancel() may
             * set CANCELLED at any point, and nothing leaves that state.
             */
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * Becomes the playlist's id unless ownerClassName is set.
         */
        private final String id;
        public String name;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String description;
        public String author;
        public String category;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private long timestamp;
        /**
         * Read and written by the worker thread and by the thread that calls cancel().
         */
        private volatile State state = State.PENDING;
        // the open connection, so that cancel() can break it
        private volatile HttpURLConnection connection;

        public PlaylistBuilder( Context context )
        {
            // The id is the context's class name; the name is left null.
            this( context.getClass().getName(), null );
        }

        public PlaylistBuilder( String id, String name )
        {
            this.id = id;
            this.name = name;
        }

        // the tracks of the resource arrays (no network)
        public PlaylistBuilder fromResources( Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId )
        {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray( filesResId );
            String[] titles = resources.getStringArray( titlesResId );
            String[] descriptions = resources.getStringArray( descriptionsResId );
            String[] trackTypes = resources.getStringArray( trackTypesResId );
            // Mismatched arrays add no tracks, but the timestamp is still set. REMOTE_PLAYLIST
            // entries are skipped here, since expanding them needs the network.
            if ( haveSameLength( files, titles, descriptions, trackTypes ) )
            {
                for ( int i = 0; i < files.length; i++ )
                {
                    // An unknown type name makes valueOf throw IllegalArgumentException.
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf( trackTypes[i] );
                    if ( type != AudioItem.TrackType.REMOTE_PLAYLIST )
                        items.add( new AudioItem( files[i], titles[i], descriptions[i], type, "", "", "" ) );
                }
            }
            // The state stays PENDING, and build() still works, since only FAILED makes it return
            // null.
            timestamp = System.currentTimeMillis();
            return this;
        }

        // the tracks of the arrays, remote playlists expanded (worker thread)
        public PlaylistBuilder addTracks( String[] files, String[] titles, String[] descriptions, String[] trackTypes )
        {
            // Locked together with cancel(), so a cancel made before this point stays CANCELLED
            // instead of becoming RUNNING.
            synchronized ( this )
            {
                if ( state == State.PENDING )
                    state = State.RUNNING;
            }

            if ( haveSameLength( files, titles, descriptions, trackTypes ) )
            {
                // A cancel stops the loop between tracks; tracks added so far are kept.
                for ( int i = 0; i < files.length && !isCancelled(); i++ )
                {
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf( trackTypes[i] );
                    if ( type != AudioItem.TrackType.REMOTE_PLAYLIST )
                    {
                        items.add( new AudioItem( files[i], titles[i], descriptions[i], type, "", "", "" ) );
                        continue;
                    }

                    try
                    {
                        addPlaylistTracks( files[i], titles[i], descriptions[i] );
                    }
                    catch ( IOException e )
                    {
                        // An IOException after a cancel is taken as the broken connection, not as
                        // a failure. A real failure also drops the remaining entries.
                        if ( !isCancelled() )
                            state = State.FAILED;
                        break;
                    }
                }
            }

            timestamp = System.currentTimeMillis();
            // Only RUNNING becomes DONE; FAILED and CANCELLED stay as they are.
            if ( state == State.RUNNING )
                state = State.DONE;
            return this;
        }

        // null if adding the tracks failed
        public Playlist build()
        {
            // A cancelled builder still builds, with the tracks gathered before the cancel.
            if ( state == State.FAILED )
                return null;

            // ownerClassName, when set, replaces id as the playlist's id.
            Playlist playlist = new Playlist( ownerClassName != null ? ownerClassName : id, name, timestamp, items );
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            return playlist;
        }

        public boolean isPending()
        {
            return state == State.PENDING;
        }

        public boolean isRunning()
        {
            return state == State.RUNNING;
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        public synchronized void cancel()
        {
            state = State.CANCELLED;
            // Read once into a local, since the worker may set the field to null at the same time.
            HttpURLConnection open = connection;
            if ( open != null )
                open.disconnect();
        }

        private static boolean haveSameLength( String[] files, String[] titles, String[] descriptions, String[] trackTypes )
        {
            // All four arrays must have the length of files.
            return files.length == titles.length && files.length == descriptions.length && files.length == trackTypes.length;
        }

        // fetches an M3U playlist and adds each of its tracks as a remote file
        private void addPlaylistTracks( String playlistUrl, String title, String description ) throws IOException
        {
            // Also serves as the base for resolving relative entries.
            URL base = new URL( playlistUrl );
            HttpURLConnection open = (HttpURLConnection)base.openConnection();
            // Published before connecting, so a cancel during connect or read can disconnect it.
            connection = open;
            try
            {
                open.setConnectTimeout( 15000 );
                open.setReadTimeout( 15000 );
                // Any code other than 200, even another 2xx, fails the whole addTracks call.
                if ( open.getResponseCode() != HttpURLConnection.HTTP_OK )
                    throw new IOException( "HTTP " + open.getResponseCode() + " for " + playlistUrl );

                BufferedReader reader = new BufferedReader( new InputStreamReader( open.getInputStream(), StandardCharsets.UTF_8 ) );
                try
                {
                    String trackTitle = null;
                    String line;
                    // Checked once per line, so a cancel keeps the tracks already read from this
                    // playlist.
                    while ( ( line = reader.readLine() ) != null && !isCancelled() )
                    {
                        line = line.trim();
                        if ( line.isEmpty() )
                            continue;

                        if ( line.startsWith( "#" ) )
                        {
                            // #EXTINF:<secs>,<title>
                            if ( line.startsWith( "#EXTINF:" ) )
                            {
                                int comma = line.indexOf( ',' );
                                // Example: "#EXTINF:215,My Song" gives "My Song"; without a comma
                                // the title is null. Other "#" lines such as "#EXTM3U" are
                                // skipped.
                                trackTitle = comma >= 0 ? line.substring( comma + 1 ).trim() : null;
                            }
                            continue;
                        }

                        // A relative line resolves against the playlist's URL; an absolute one is
                        // kept. A malformed line throws MalformedURLException, an IOException,
                        // which fails the whole build.
                        String uri = new URL( base, line ).toString();
                        String itemTitle = trackTitle != null && !trackTitle.isEmpty() ? trackTitle : title;
                        items.add( new AudioItem( uri, itemTitle, description, AudioItem.TrackType.REMOTE_FILE, "", "", "" ) );
                        // An EXTINF title applies only to the next URI line.
                        trackTitle = null;
                    }
                }
                finally
                {
                    reader.close();
                }
            }
            finally
            {
                // Cleared before disconnecting, so a later cancel does not touch a connection that
                // is finished.
                connection = null;
                open.disconnect();
            }
        }
    }

    //
    // Reads and writes one playlist file (JSON) in the app's private storage; cancellable.
    //
    public static class PlaylistLoader
    {
        public static enum LoadState
        {
            PENDING, RUNNING, DONE, CANCELLED, ERROR
        }

        /**
         * If this becomes CANCELLED while load() reads the file, parsing is skipped.
         */
        public volatile LoadState state = LoadState.PENDING;
        // when the tracks were built
        public long timestamp;

        private String id;
        private String name;
        private String description;
        private String author;
        private String category;
        private List<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistLoader()
        {
        }

        // takes the playlist's data now, to save it
        public PlaylistLoader( Playlist playlist )
        {
            // A snapshot taken now: the track list is copied, and later changes to the playlist
            // are not saved.
            id = playlist.id;
            name = playlist.name;
            timestamp = playlist.timestamp;
            description = playlist.description;
            author = playlist.author;
            category = playlist.category;
            items = new ArrayList<AudioItem>( playlist.items );
        }

        public void load( Context context, String fileName ) throws IOException
        {
            state = LoadState.RUNNING;
            try
            {
                String text;
                // Reads from the app's private files; a missing file throws FileNotFoundException,
                // which is an IOException, so the state becomes ERROR.
                InputStream in = context.openFileInput( fileName );
                try
                {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int count;
                    while ( ( count = in.read( buffer ) ) != -1 )
                        bytes.write( buffer, 0, count );
                    text = new String( bytes.toByteArray(), StandardCharsets.UTF_8 );
                }
                finally
                {
                    in.close();
                }

                // When cancelled, the fields stay as they were and the state stays CANCELLED.
                if ( state != LoadState.CANCELLED )
                {
                    parse( text );
                    state = LoadState.DONE;
                }
            }
            catch ( IOException e )
            {
                state = LoadState.ERROR;
                // Parse errors arrive here as IOException too, so they also end in ERROR.
                throw e;
            }
        }

        public Playlist toPlaylist( Context context )
        {
            // Source, modes and playback state are not stored, so they come back at their
            // defaults.
            Playlist playlist = new Playlist( id, name, timestamp, items );
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            return playlist;
        }

        public void save( Context context, String fileName ) throws IOException
        {
            state = LoadState.RUNNING;
            try
            {
                byte[] bytes = toJson().toString().getBytes( StandardCharsets.UTF_8 );
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = context.openFileOutput( fileName, Context.MODE_PRIVATE );
                try
                {
                    out.write( bytes );
                }
                finally
                {
                    out.close();
                }
                state = LoadState.DONE;
            }
            catch ( IOException e )
            {
                state = LoadState.ERROR;
                throw e;
            }
        }

        public boolean isPending()
        {
            return state == LoadState.PENDING;
        }

        public boolean isRunning()
        {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled()
        {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == LoadState.ERROR;
        }

        private void parse( String text ) throws IOException
        {
            try
            {
                JSONObject json = new JSONObject( text );
                // Missing keys give null for the texts and 0 for the timestamp.
                id = json.optString( "id", null );
                name = json.optString( "name", null );
                timestamp = json.optLong( "timestamp", 0L );
                description = json.optString( "description", null );
                author = json.optString( "author", null );
                category = json.optString( "category", null );

                // Replaces the list instead of adding to it, so loading twice does not duplicate
                // tracks.
                items = new ArrayList<AudioItem>();
                JSONArray array = json.optJSONArray( "items" );
                for ( int i = 0; array != null && i < array.length(); i++ )
                {
                    JSONObject item = array.getJSONObject( i );
                    // A missing type reads as REMOTE_FILE; an unknown name throws
                    // IllegalArgumentException, which the catch below rewraps.
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf( item.optString( "type", AudioItem.TrackType.REMOTE_FILE.name() ) );
                    items.add( new AudioItem( item.optString( "uri", "" ), item.optString( "title", "" ), item.optString( "description", "" ), type, "", "", "" ) );
                }
            }
            catch ( JSONException | IllegalArgumentException e )
            {
                throw new IOException( "Bad playlist file", e );
            }
        }

        private JSONObject toJson() throws IOException
        {
            try
            {
                JSONObject json = new JSONObject();
                // In org.json, putting a null value removes the key, so a null id or name is
                // simply left out and parse() reads it back as null.
                json.put( "id", id );
                json.put( "name", name );
                json.put( "timestamp", timestamp );
                if ( description != null )
                    json.put( "description", description );
                if ( author != null )
                    json.put( "author", author );
                if ( category != null )
                    json.put( "category", category );

                JSONArray array = new JSONArray();
                for ( AudioItem item : items )
                {
                    JSONObject entry = new JSONObject();
                    entry.put( "uri", item.uri );
                    entry.put( "title", item.title );
                    entry.put( "description", item.description );
                    // Stored as the enum name, which TrackType.valueOf in parse() reads back.
                    entry.put( "type", item.type.name() );
                    array.put( entry );
                }
                json.put( "items", array );
                return json;
            }
            catch ( JSONException e )
            {
                throw new IOException( "Cannot write the playlist", e );
            }
        }
    }
}
