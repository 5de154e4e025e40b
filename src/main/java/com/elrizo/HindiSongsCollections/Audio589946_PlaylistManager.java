/*
 * Runs playlist work for Audio589946 as an IntentService. LOAD, EXPAND and SAVE intents are
 * handled one at a time on the worker thread in onHandleIntent, while a CANCEL intent takes effect
 * at once in onStartCommand on the main thread. Each step writes a PlaylistStatus both to a
 * volatile field and to a private preferences file, so getStatus and the is... helpers can report
 * progress to any component without binding. Playlists enter and leave through the static playlist
 * field. Each result is announced by a local broadcast whose action starts with PREFIX and whose
 * extra keys start with EXTRA_PREFIX.
 */
package com.elrizo.HindiSongsCollections;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

//
// Loads, expands and saves the playlist of Audio589946 on a worker thread, reporting by local broadcasts.
//
public class Audio589946_PlaylistManager extends IntentService
{
    /**
     * PREFIX starts the action names of both incoming intents (action.LOAD, action.EXPAND,
     * action.SAVE, action.CANCEL) and outgoing broadcasts (broadcast.PLAYLIST_LOADED and so on);
     * EXTRA_PREFIX plus a name such as FILENAME or STATUS forms every extra key.
     */
    private static final String PREFIX = "com.elrizo.HindiSongsCollections.Audio589946.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.elrizo.HindiSongsCollections.PlaylistManager.extra.";

    // Playlist status:
    private static final String PREFS_NAME = "com.elrizo.HindiSongsCollections.Audio589946.PlaylistManager";
    /**
     * The single stored key holds a PlaylistStatus name, which getStatus turns back into the enum
     * with valueOf.
     */
    private static final String PREF_STATUS = "STATUS";

    // The playlist handed over between the activity and the manager:
    private static Playlist playlist = null;

    // Set once a cancel request has been received:
    private volatile boolean cancelled = false;

    /**
     * Only set in onCreate, so broadcasts can only be sent once the service has been created.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onDestroy and onStartCommand read it on the main thread while
     * onHandleIntent writes it on the worker thread; broadcastError copies its name into the
     * STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Loads and saves playlist files; kept so that it can be cancelled.
    private volatile Playlist.PlaylistLoader loader;

    // Expands the playlist; kept so that it can be cancelled.
    private volatile Playlist.PlaylistBuilder expander;

    public Audio589946_PlaylistManager()
    {
        super( "Audio589946_PlaylistManager" );
    }

    /**
     * Callers store the playlist to expand or save here before starting an EXPAND or SAVE intent,
     * and a successful load or expand replaces it with the result. Static, so it is shared only
     * with code in the same process.
     */
    static void setCurrentPlaylist( Playlist newPlaylist )
    {
        playlist = newPlaylist;
    }

    static Playlist getCurrentPlaylist()
    {
        return playlist;
    }

    public static String getPrefix()
    {
        return PREFIX;
    }

    /**
     * A MAX_AGE_MILLISECS of 0 switches off the age check in loadPlaylist, so a saved file of any
     * age is used; an intent without this extra gets the one-day default instead.
     */
    static Intent createLoadIntent( Context context, String fileName )
    {
        Intent loadIntent = new Intent( PREFIX + "action.LOAD", null, context, Audio589946_PlaylistManager.class );
        loadIntent.putExtra( EXTRA_PREFIX + "FILENAME", fileName );
        loadIntent.putExtra( EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L );
        return loadIntent;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. A stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus( ContextWrapper contextWrapper )
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Get the saved status:
        SharedPreferences statusPreferences = contextWrapper.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
        if ( statusPreferences != null && statusPreferences.contains( PREF_STATUS ) )
            status = PlaylistStatus.valueOf( statusPreferences.getString( PREF_STATUS, PlaylistStatus.UNKNOWN.name() ) );
        return status;
    }

    /**
     * These helpers read the stored value, so they report the last status written by any instance,
     * including one that has already stopped.
     */
    static boolean isLoadingOrExpanding( ContextWrapper contextWrapper )
    {
        PlaylistStatus status = getStatus( contextWrapper );
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding( ContextWrapper contextWrapper )
    {
        return getStatus( contextWrapper ) == PlaylistStatus.EXPANDING;
    }

    // saving or expanding
    static boolean isBusy( ContextWrapper contextWrapper )
    {
        PlaylistStatus status = getStatus( contextWrapper );
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the playlist only when the file was read completely and is young enough. Otherwise
     * it returns null and leaves the status at STALE, NOT_FOUND or ERROR_LOADING, or still at
     * LOADING when the loader reports cancellation or failure without throwing.
     */
    private Playlist loadPlaylist( String fileName, long maxAgeMilliSecs )
    {
        Playlist loadedPlaylist = null;
        this.loader = new Playlist.PlaylistLoader();
        try
        {
            // The time is taken before reading, so the time spent loading is not counted in the
            // cache age.
            long currentTime = System.currentTimeMillis();

            this.loader.load( this, fileName );
            if ( !this.loader.isCancelled() && !this.loader.hasFailed() )
            {
                // Only use the loaded file if it is recent enough:
                long cacheAge = currentTime - this.loader.timestamp;
                // Example: with maxAgeMilliSecs 86400000 and a file saved two hours ago, cacheAge
                // is 7200000 and the file is used. A timestamp later than now gives a negative age
                // and ends as STALE. A maximum of 0 or less accepts any age.
                if ( maxAgeMilliSecs <= 0 || ( cacheAge >= 0 && cacheAge <= maxAgeMilliSecs ) )
                {
                    loadedPlaylist = this.loader.toPlaylist( this );
                    setStatus( PlaylistStatus.FRESH );
                    // AudioService is told about the playlist here, before onHandleIntent replaces
                    // the static field and broadcasts.
                    AudioService.onPlaylistLoaded( loadedPlaylist );
                }
                else
                    setStatus( PlaylistStatus.STALE );
            }
        }
        catch ( FileNotFoundException e )
        {
            setStatus( PlaylistStatus.NOT_FOUND );
        }
        catch ( IOException e )
        {
            e.printStackTrace();
            setStatus( PlaylistStatus.ERROR_LOADING );
        }
        return loadedPlaylist;
    }

    /**
     * A null playlist or a null or empty file name ends in ERROR_SAVING and an ERROR broadcast
     * carrying the file name. A save that throws ends the same way after the stack trace is
     * printed.
     */
    private void savePlaylist( Playlist playlistToSave, String fileName )
    {
        if ( playlistToSave != null && fileName != null && !"".equals( fileName ) )
        {
            setStatus( PlaylistStatus.SAVING );
            this.loader = new Playlist.PlaylistLoader( playlistToSave );
            try
            {
                this.loader.save( this, fileName );
                setStatus( PlaylistStatus.SAVED );
                broadcastPlaylistSaved( fileName );
                // The return skips the shared error handling at the end of the method.
                return;
            }
            catch ( IOException e )
            {
                e.printStackTrace();
            }
        }
        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( fileName, null );
    }

    /**
     * commit writes synchronously, so the stored status is already on disk when the broadcast that
     * follows it in each caller goes out.
     */
    private void setStatus( PlaylistStatus status )
    {
        this.status = status;
        // Save the current status:
        SharedPreferences statusPreferences = getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
        if ( statusPreferences != null )
        {
            SharedPreferences.Editor editor = statusPreferences.edit();
            if ( editor != null )
            {
                editor.putString( PREF_STATUS, status.name() );
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved( String fileName )
    {
        // A local broadcast, so that no other application receives it:
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( PREFIX + "broadcast.PLAYLIST_SAVED" );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        broadcastIntent.putExtra( EXTRA_PREFIX + "FILENAME", fileName );
        broadcastManager.sendBroadcast( broadcastIntent );
    }

    /**
     * STATUS carries this.status at the time of the call, so setStatus must run first. FILENAME
     * and PLAYLIST_ID are added only when known; a null value leaves the extra out.
     */
    private void broadcastError( String fileName, String playlistId )
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( PREFIX + "broadcast.ERROR" );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        broadcastIntent.putExtra( EXTRA_PREFIX + "STATUS", this.status.name() );
        if ( fileName != null )
            broadcastIntent.putExtra( EXTRA_PREFIX + "FILENAME", fileName );
        if ( playlistId != null )
            broadcastIntent.putExtra( EXTRA_PREFIX + "PLAYLIST_ID", playlistId );
        broadcastManager.sendBroadcast( broadcastIntent );
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance( this );
    }

    /**
     * Marks any loader or expander that is still running or pending as cancelled, so the work on
     * the worker thread can stop when the service goes away; a finished one is left untouched.
     */
    @Override
    public void onDestroy()
    {
        // The loader is not interrupted while saving:
        if ( this.status != PlaylistStatus.SAVING && this.loader != null && ( this.loader.isRunning() || this.loader.isPending() ) )
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if ( this.expander != null && ( this.expander.isRunning() || this.expander.isPending() ) )
            this.expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        // A null intent is ignored.
        if ( intent == null )
            return;

        final String action = intent.getAction();
        if ( ( PREFIX + "action.LOAD" ).equals( action ) )
        {
            // LOADING is stored first, so isLoadingOrExpanding reports true for the whole read.
            setStatus( PlaylistStatus.LOADING );
            final String fileName = intent.getStringExtra( EXTRA_PREFIX + "FILENAME" );
            // An intent without the extra uses a maximum age of 86400000 ms, one day;
            // createLoadIntent always sends 0.
            final long maxAgeMilliSecs = intent.getLongExtra( EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000L );
            if ( fileName != null && !"".equals( fileName ) )
            {
                Playlist loadedPlaylist = loadPlaylist( fileName, maxAgeMilliSecs );
                // A cancel counts whether it came through the flag set in onStartCommand or
                // through the loader or expander state, and it wins over a playlist that finished
                // loading.
                if ( cancelled || ( this.loader != null && this.loader.isCancelled() ) || ( this.expander != null && this.expander.isCancelled() ) )
                {
                    setStatus( PlaylistStatus.CANCELLED_LOADING );
                    broadcastError( fileName, null );
                }
                else if ( loadedPlaylist != null )
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction( PREFIX + "broadcast.PLAYLIST_LOADED" );
                    broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    // The static field is set before the broadcast, so a receiver that calls
                    // getCurrentPlaylist gets the new playlist.
                    playlist = loadedPlaylist;
                    broadcastIntent.putExtra( EXTRA_PREFIX + "FILENAME", fileName );
                    broadcastIntent.putExtra( EXTRA_PREFIX + "PLAYLIST_ID", loadedPlaylist.id );
                    this.broadcastManager.sendBroadcast( broadcastIntent );
                }
                else
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction( PREFIX + "broadcast.PLAYLIST_NOT_LOADED" );
                    broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    // STATUS tells receivers why nothing was loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING, or LOADING when the loader stopped without an exception.
                    broadcastIntent.putExtra( EXTRA_PREFIX + "STATUS", this.status.name() );
                    broadcastIntent.putExtra( EXTRA_PREFIX + "FILENAME", fileName );
                    this.broadcastManager.sendBroadcast( broadcastIntent );
                }
            }
            else
            {
                // A missing or empty file name fails at once without touching the loader.
                setStatus( PlaylistStatus.ERROR_LOADING );
                broadcastError( fileName, null );
            }
        }
        else if ( ( PREFIX + "action.EXPAND" ).equals( action ) )
        {
            setStatus( PlaylistStatus.EXPANDING );
            // EXPAND works on the playlist stored with setCurrentPlaylist. Without one it reports
            // ERROR_EXPANDING with neither a file name nor a playlist id.
            final Playlist unexpanded = playlist;
            if ( unexpanded == null )
            {
                setStatus( PlaylistStatus.ERROR_EXPANDING );
                broadcastError( null, null );
                return;
            }

            // All four array ids must name string array resources, because getStringArray is
            // called on each without a check; 0 is what an absent extra yields.
            final int filesResId = intent.getIntExtra( EXTRA_PREFIX + "FILES_RES_ID", 0 );
            final int titlesResId = intent.getIntExtra( EXTRA_PREFIX + "TITLES_RES_ID", 0 );
            final int descriptionsResId = intent.getIntExtra( EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0 );
            final int trackTypesResId = intent.getIntExtra( EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0 );
            final String fileName = intent.getStringExtra( EXTRA_PREFIX + "FILENAME" );
            // A null file name passes the empty-string test, and the later savePlaylist call then
            // reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals( fileName ) && intent.getBooleanExtra( EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false );
            Playlist expanded = null;
            if ( cancelled )
            {
                setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                broadcastError( null, unexpanded.id );
                return;
            }

            Resources resources = getResources();
            if ( resources != null )
            {
                // The builder starts from the placeholder's id and name, copies its description,
                // author, category and source, and then adds the tracks built from the four
                // parallel resource arrays.
                this.expander = new Playlist.PlaylistBuilder( unexpanded.id, unexpanded.name );
                final String[] files = resources.getStringArray( filesResId );
                final String[] titles = resources.getStringArray( titlesResId );
                final String[] descriptions = resources.getStringArray( descriptionsResId );
                final String[] trackTypes = resources.getStringArray( trackTypesResId );
                expander.description = unexpanded.description;
                expander.author = unexpanded.author;
                expander.category = unexpanded.category;
                expander.source = unexpanded.source;
                expanded = expander.addTracks( files, titles, descriptions, trackTypes ).build();
            }

            // A cancel that arrived while the builder ran discards the result, even if build
            // returned a playlist.
            if ( this.expander != null && this.expander.isCancelled() )
            {
                setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                broadcastError( null, unexpanded.id );
            }
            else if ( expanded != null )
            {
                // The EXPANDED broadcast goes out before any save, so receivers see it first; the
                // status then moves on to SAVING and finally SAVED or ERROR_SAVING.
                setStatus( PlaylistStatus.EXPANDED );
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction( PREFIX + "broadcast.PLAYLIST_EXPANDED" );
                broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                // As with a load, the static field is set before broadcasting so receivers can
                // fetch the expanded playlist.
                playlist = expanded;
                broadcastIntent.putExtra( EXTRA_PREFIX + "PLAYLIST_ID", expanded.id );
                this.broadcastManager.sendBroadcast( broadcastIntent );
                // Optionally save the playlist:
                if ( saveAfterExpanding )
                    savePlaylist( expanded, fileName );
            }
            else
            {
                setStatus( PlaylistStatus.ERROR_EXPANDING );
                broadcastError( null, unexpanded.id );
            }
        }
        else if ( ( PREFIX + "action.SAVE" ).equals( action ) )
        {
            // SAVE writes whatever playlist the static field holds at the time the intent is
            // handled.
            setStatus( PlaylistStatus.SAVING );
            final String fileName = intent.getStringExtra( EXTRA_PREFIX + "FILENAME" );
            savePlaylist( playlist, fileName );
        }
        else if ( ( PREFIX + "action.CANCEL" ).equals( action ) )
        {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        // Runs on the main thread as each intent arrives, unlike onHandleIntent, so a CANCEL
        // reaches the flags and the running loader or expander while earlier work is still in
        // progress. The intent is still passed to super afterwards and later reaches the empty
        // CANCEL branch.
        if ( intent != null && ( PREFIX + "action.CANCEL" ).equals( intent.getAction() ) )
        {
            cancelled = true;
            if ( this.loader != null )
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if ( this.expander != null )
                this.expander.cancel();
            // stopSelf leads to onDestroy, which again marks a running or pending loader and
            // expander as cancelled.
            stopSelf();
        }
        return super.onStartCommand( intent, flags, startId );
    }
}
