/*
 * Plays the current track of the playlist it holds, using one MediaPlayer at a time. Commands
 * arrive both as start intents (play, pause, stop, next, previous) and as direct calls from bound
 * clients. Every state change goes through setState, which mirrors the state into the playlist,
 * enters or leaves the foreground and broadcasts it. To play a playlist it does not hold,
 * handlePlay arms an automatic start and fires the given load PendingIntent. The playlist managers
 * then call the static onPlaylistLoaded, which posts to the main thread. MediaPlayer callbacks
 * finish preparation, advance through the list on completion, and report errors.
 */
package com.elrizo.HindiSongsCollections;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

//
// Plays the current track of the playlist it holds with one MediaPlayer, keeps playing while the
// screens are gone (foreground while playing) and reports its state through local broadcasts.
//
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum PlaybackState
    {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String PREFIX = "com.elrizo.HindiSongsCollections.";
    private static final String CHANNEL_ID = "audio_playback";

    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";

    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";

    // The live instance, for onPlaylistLoaded (called on the playlist managers' worker threads)
    private static volatile AudioService instance;

    // Index of the track the automatic start plays
    public int startIndex;

    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer. getDuration, getPosition and seekTo
     * check it before querying the player.
     */
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem = AudioItem.empty();
    /**
     * A seek asked for before preparation finishes; onPrepared applies it. -1 means none, and load
     * resets it so one track's seek never carries over to the next.
     */
    private int pendingSeek = -1;
    /**
     * Taken from the last start intent that carried EXTRA_PLAYER_TYPE and echoed in every state
     * broadcast.
     */
    private int playerType;
    /**
     * The last index sent in TRACK_CHANGED, so play announces only a real change. It starts at -1
     * so the first play always announces.
     */
    private int lastTrackIndex = -1;

    // Automatic start: waits for the playlist with this id to be loaded
    private boolean autoPlay;
    /**
     * Set only while autoPlay is armed; setAutoPlay(false) clears it together with autoTitle and
     * failureReceiver.
     */
    private String autoPlaylistId;
    private String autoTitle;
    /**
     * Registered only while an automatic start waits for a load; a failure broadcast from the
     * playlist manager disarms it.
     */
    private BroadcastReceiver failureReceiver;

    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Playlist loads arrive on other threads and are posted here, so they run on the main
        // thread with the start commands.
        handler = new Handler( Looper.getMainLooper() );
        broadcastManager = LocalBroadcastManager.getInstance( this );

        // Notification channels exist only from Android O on; older versions post the notification
        // without one.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
        {
            NotificationChannel channel = new NotificationChannel( CHANNEL_ID, getString( R.string.audio_manager_notification_channel ), NotificationManager.IMPORTANCE_LOW );
            NotificationManager notificationManager = (NotificationManager) getSystemService( NOTIFICATION_SERVICE );
            notificationManager.createNotificationChannel( channel );
        }

        // Set last, so onPlaylistLoaded only sees an instance whose handler and broadcast manager
        // exist.
        instance = this;
    }

    @Override
    public void onDestroy()
    {
        // The player is released and the foreground notification removed. Disarming also
        // unregisters failureReceiver. Clearing instance makes later loads a no-op.
        releasePlayer();
        stopForeground( true );
        setAutoPlay( false );
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind( Intent intent )
    {
        return new ServiceBinder<>( this );
    }

    @Override
    public boolean onUnbind( Intent intent )
    {
        // Returning true makes the system call onRebind when clients bind again later.
        return true;
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        // A null intent carries no command; START_NOT_STICKY keeps the system from recreating the
        // service just to redeliver nothing.
        if ( intent == null )
        {
            return START_NOT_STICKY;
        }

        // -1 means the extra is absent, so the last known player type stays.
        int type = intent.getIntExtra( EXTRA_PLAYER_TYPE, -1 );
        if ( type != -1 )
        {
            playerType = type;
        }

        // An unknown or missing action does nothing more, although a player type it carried has
        // already been kept.
        String action = intent.getAction();
        if ( ACTION_PLAY.equals( action ) )
        {
            handlePlay( intent );
        }
        else if ( ACTION_PAUSE.equals( action ) )
        {
            pause();
        }
        else if ( ACTION_STOP.equals( action ) )
        {
            stop();
        }
        else if ( ACTION_NEXT.equals( action ) )
        {
            skip( true );
        }
        else if ( ACTION_PREV.equals( action ) )
        {
            skip( false );
        }

        return START_NOT_STICKY;
    }

    // Called by the playlist managers after every successful load
    public static void onPlaylistLoaded( final Playlist loaded )
    {
        // instance is read once into a local, so onDestroy clearing it on another thread cannot
        // change it during this method.
        final AudioService service = instance;
        if ( ( service == null ) || ( loaded == null ) )
        {
            return;
        }
        service.handler.post( new Runnable()
        {
            @Override
            public void run()
            {
                service.playlistLoaded( loaded );
            }
        } );
    }

    private void playlistLoaded( Playlist loaded )
    {
        // Example: with autoPlaylistId "X" armed, a load of playlist "X" takes it over and plays
        // startIndex. Loads of other playlists fall through to the refresh branch.
        if ( autoPlay && loaded.id != null && loaded.id.equals( autoPlaylistId ) )
        {
            setPlaylist( loaded );
            play( startIndex, autoTitle );
            setAutoPlay( false );
        }
        else if ( ( playlist != null ) && playlist.matches( loaded ) && !playlist.isSameAs( loaded ) )
        {
            // Take the newer copy, keeping the track in the player current
            int index = playlist.getCurrentIndex();
            // If the held list's current index no longer points at the item in the player, the
            // item is looked up in the new copy, first as an item and then by its uri.
            if ( ( index == -1 ) || !AudioItem.isSameItem( playlist.getItem( index ), currentItem ) )
            {
                index = loaded.indexOf( currentItem );
                if ( index == -1 )
                {
                    index = loaded.indexOfUri( currentItem.uri );
                }
            }
            // When neither lookup finds it, the new copy keeps its own current index.
            if ( loaded.isValidIndex( index ) )
            {
                loaded.setCurrentIndex( index );
            }
            // Repeat, shuffle and playback state live on the playlist object, so they are copied
            // or they would revert to the new copy's values.
            loaded.repeatMode = playlist.repeatMode;
            loaded.shuffleMode = playlist.shuffleMode;
            loaded.playbackState = state;
            playlist = loaded;
        }
    }

    // Arms (only the service's own PLAY does) or cancels the automatic start
    public void setAutoPlay( boolean on )
    {
        // Arming sets only the flag; handlePlay fills autoPlaylistId and autoTitle in between a
        // disarm and an arm, because disarming clears them.
        autoPlay = on;
        if ( !on )
        {
            autoPlaylistId = null;
            autoTitle = null;
            if ( failureReceiver != null )
            {
                broadcastManager.unregisterReceiver( failureReceiver );
                failureReceiver = null;
            }
        }
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist( Playlist newPlaylist )
    {
        // A playlist that does not match the held one stops playback and forgets the current item.
        // A matching one, such as a newer copy, keeps the track playing.
        if ( ( playlist != null ) && !playlist.matches( newPlaylist ) )
        {
            stopPlayback();
            currentItem = AudioItem.empty();
        }
        playlist = newPlaylist;
        if ( newPlaylist != null )
        {
            newPlaylist.playbackState = state;
        }
    }

    public PlaybackState getPlaybackState()
    {
        return state;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public String getNowPlayingText()
    {
        // An empty uri marks the empty item, meaning nothing has been loaded.
        if ( currentItem.uri.length() == 0 )
        {
            return getString( R.string.no_track );
        }
        String title = currentItem.title;
        if ( ( title == null ) || ( title.length() == 0 ) )
        {
            return currentItem.uri;
        }
        // Example: title "Song" with album "", artist "A" and year "1999" gives "Song (A, 1999)".
        // With all three empty, it gives just "Song".
        String details = "";
        for ( String part : new String[] { currentItem.album, currentItem.artist, currentItem.year } )
        {
            if ( ( part != null ) && ( part.length() > 0 ) )
            {
                details += ( details.length() > 0 ) ? ", " + part : part;
            }
        }
        return ( details.length() > 0 ) ? title + " (" + details + ")" : title;
    }

    public boolean hasTrack()
    {
        // A track paused before preparation finished counts as having no track, since the player
        // cannot report a position yet.
        return prepared && ( ( state == PlaybackState.Playing ) || ( state == PlaybackState.Paused ) );
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isStreaming()
    {
        return ( player != null ) && !currentItem.isAsset();
    }

    public int getDuration()
    {
        if ( prepared )
        {
            int duration = player.getDuration();
            // A non-positive duration is reported as -1, the same as an unprepared player.
            if ( duration > 0 )
            {
                return duration;
            }
        }
        return -1;
    }

    public int getPosition()
    {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo( int millis )
    {
        // Live streams cannot seek. Without a player there is nothing to seek, and the request is
        // dropped rather than stored.
        if ( ( player == null ) || currentItem.type.isLiveStream() )
        {
            return;
        }
        if ( prepared )
        {
            player.seekTo( millis );
        }
        else
        {
            pendingSeek = millis;
        }
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return ( playlist != null ) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return ( playlist != null ) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode( Playlist.RepeatMode mode )
    {
        if ( playlist != null )
        {
            playlist.repeatMode = mode;
        }
        if ( player != null )
        {
            // Looping is applied to the current player here; onPrepared applies it to each newly
            // loaded player.
            player.setLooping( mode == Playlist.RepeatMode.ONE_TRACK );
        }
    }

    /**
     * These action strings let clients build start intents for the commands that onStartCommand
     * handles.
     */
    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public String getPrevAction()
    {
        return ACTION_PREV;
    }

    private void handlePlay( Intent intent )
    {
        // -1 when absent, which play turns into the playlist's current index or 0.
        int index = intent.getIntExtra( EXTRA_TRACK_INDEX, -1 );
        String id = intent.getStringExtra( PREFIX + "extra.PLAYLIST_ID" );
        String title = intent.getStringExtra( PREFIX + "extra.TITLE" );

        // A playlist id that differs from the held playlist's id (or any id when none is held)
        // takes the load-then-play path. Without an id, play uses the held playlist.
        if ( ( id != null ) && ( ( playlist == null ) || !id.equals( playlist.id ) ) )
        {
            // Not our playlist: have it loaded first, onPlaylistLoaded then plays
            setAutoPlay( false );
            // An absent index (-1) starts the loaded playlist at its first track.
            startIndex = Math.max( index, 0 );
            autoPlaylistId = id;
            autoTitle = title;
            setAutoPlay( true );

            String prefix = intent.getStringExtra( PREFIX + "extra.PLAYLIST_MANAGER_PREFIX" );
            // Without a manager prefix no failure receiver is registered, and a failed load leaves
            // the automatic start armed until a later command or onDestroy cancels it.
            if ( prefix != null )
            {
                IntentFilter filter = new IntentFilter( prefix + "broadcast.PLAYLIST_NOT_LOADED" );
                filter.addAction( prefix + "broadcast.ERROR" );
                filter.addCategory( Intent.CATEGORY_DEFAULT );
                failureReceiver = new BroadcastReceiver()
                {
                    @Override
                    public void onReceive( Context context, Intent failure )
                    {
                        setAutoPlay( false );
                    }
                };
                broadcastManager.registerReceiver( failureReceiver, filter );
            }

            PendingIntent loadIntent = intent.getParcelableExtra( PREFIX + "extra.PLAYLIST_LOAD_INTENT" );
            // Without a load intent the playlist can never arrive, so the automatic start is
            // cancelled at once.
            if ( loadIntent == null )
            {
                setAutoPlay( false );
                return;
            }
            try
            {
                loadIntent.send();
            }
            catch ( PendingIntent.CanceledException e )
            {
                setAutoPlay( false );
            }
            return;
        }

        play( index, title );
    }

    private void play( int index, String title )
    {
        if ( playlist == null )
        {
            fail( getString( R.string.error_no_playlist ) );
            return;
        }

        // Example: index -1 with current index 3 plays track 3; with no current index (-1) it
        // plays track 0.
        if ( index == -1 )
        {
            index = Math.max( playlist.getCurrentIndex(), 0 );
        }

        if ( title != null )
        {
            // The list may have changed since the intent was built: find the track by its title
            AudioItem item = playlist.getItem( index );
            // Example: the intent asks for index 2 titled "X", but "X" now sits at 4, so track 4
            // plays. If no track has that title, nothing changes and nothing is broadcast.
            if ( ( item == null ) || !title.equals( item.title ) )
            {
                index = -1;
                for ( int i = 0; i < playlist.size(); i++ )
                {
                    if ( title.equals( playlist.getItem( i ).title ) )
                    {
                        index = i;
                        break;
                    }
                }
                if ( index == -1 )
                {
                    return;
                }
            }
        }

        playlist.setCurrentIndex( index );
        if ( index != lastTrackIndex )
        {
            sendTrackChanged( index );
        }

        AudioItem item = playlist.getItem( index );
        if ( item == null )
        {
            fail( getString( R.string.no_current_track ) );
            return;
        }

        // The same track, already loaded and not stopped, is not reloaded. Paused and prepared
        // resumes the player. Paused while still preparing becomes Preparing so onPrepared starts
        // it. Playing or Preparing only rebroadcasts the state and refreshes the notification.
        if ( ( state != PlaybackState.Stopped ) && item.isSameTrack( currentItem ) )
        {
            // The play button also resumes
            if ( state == PlaybackState.Paused )
            {
                if ( prepared )
                {
                    player.start();
                    setState( PlaybackState.Playing );
                }
                else
                {
                    setState( PlaybackState.Preparing );
                }
            }
            else
            {
                setState( state );
            }
            return;
        }

        load( item );
    }

    private void load( AudioItem item )
    {
        // Only one player exists at a time, so the old one is released before the new item becomes
        // current.
        releasePlayer();
        currentItem = item;
        pendingSeek = -1;
        try
        {
            player = new MediaPlayer();
            player.setAudioStreamType( AudioManager.STREAM_MUSIC );
            // A partial wake lock keeps the CPU running during playback with the screen off.
            player.setWakeMode( getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK );
            player.setOnPreparedListener( this );
            player.setOnCompletionListener( this );
            player.setOnErrorListener( this );
            if ( item.isAsset() )
            {
                String folder = playlist.folder;
                // Example: folder "songs" and uri "a.mp3" open the asset "songs/a.mp3". An empty
                // or null folder opens "a.mp3".
                String path = ( ( folder == null ) || ( folder.length() == 0 ) ) ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor fd = getAssets().openFd( path );
                player.setDataSource( fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength() );
                // The descriptor can be closed once setDataSource has returned.
                fd.close();
            }
            else
            {
                player.setDataSource( item.uri );
            }
            // Preparing is set before prepareAsync, so the foreground notification and the state
            // broadcast come before the onPrepared callback.
            setState( PlaybackState.Preparing );
            player.prepareAsync();
        }
        catch ( IOException | IllegalArgumentException | IllegalStateException e )
        {
            // Some exceptions carry no message, so toString gives the error text a fallback.
            fail( ( e.getMessage() != null ) ? e.getMessage() : e.toString() );
        }
    }

    private void pause()
    {
        // Pausing while Preparing changes only the state; onPrepared sees Paused and leaves the
        // prepared player unstarted. In Stopped or Paused this does nothing.
        if ( state == PlaybackState.Playing )
        {
            player.pause();
            setState( PlaybackState.Paused );
        }
        else if ( state == PlaybackState.Preparing )
        {
            setState( PlaybackState.Paused );
        }
    }

    // The STOP command; also the end of the list
    private void stop()
    {
        // currentItem is kept, so the now-playing text still names the last track. stopSelf ends
        // the service only once no clients are bound.
        stopPlayback();
        sendNowPlayingText();
        stopSelf();
    }

    private void stopPlayback()
    {
        // Nothing happens when already stopped, so repeated stops send no extra state broadcasts.
        if ( state != PlaybackState.Stopped )
        {
            releasePlayer();
            setState( PlaybackState.Stopped );
        }
    }

    private void skip( boolean next )
    {
        if ( playlist == null )
        {
            return;
        }
        if ( next )
        {
            playlist.advance( Playlist.AdvanceReason.MANUAL );
        }
        else
        {
            playlist.previous();
        }
        // The new index is announced even when stopped. In that case only the state is
        // rebroadcast, and the track loads on the next play.
        sendTrackChanged( playlist.getCurrentIndex() );
        if ( state == PlaybackState.Stopped )
        {
            setState( state );
        }
        else if ( playlist.getCurrentItem() == null )
        {
            fail( getString( R.string.no_current_track ) );
        }
        else
        {
            // Loading sets Preparing, and onPrepared then starts playback, so skipping while
            // paused also resumes.
            load( playlist.getCurrentItem() );
        }
    }

    // Release, Stopped, then the error text (receivers show it as the title)
    private void fail( String message )
    {
        releasePlayer();
        setState( PlaybackState.Stopped );
        Intent intent = new Intent( PREFIX + "broadcast.ERROR" ).addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( PREFIX + "extra.ERROR_MESSAGE", message );
        broadcastManager.sendBroadcast( intent );
    }

    private void releasePlayer()
    {
        if ( player != null )
        {
            player.release();
            player = null;
        }
        // Cleared even when no player exists, so prepared never outlives the player.
        prepared = false;
    }

    @Override
    public void onPrepared( MediaPlayer mp )
    {
        prepared = true;
        // The repeat mode is read again here, because it may have changed while the track was
        // preparing.
        mp.setLooping( getRepeatMode() == Playlist.RepeatMode.ONE_TRACK );
        if ( pendingSeek != -1 )
        {
            mp.seekTo( pendingSeek );
            pendingSeek = -1;
        }
        // A pause that arrived during preparation leaves the prepared track paused, and a later
        // play resumes it with player.start.
        if ( state != PlaybackState.Paused )
        {
            mp.start();
            setState( PlaybackState.Playing );
        }
        sendNowPlayingText();
    }

    @Override
    public void onCompletion( MediaPlayer mp )
    {
        // This is not called while the player loops in ONE_TRACK mode, since a looping MediaPlayer
        // does not complete.
        if ( playlist == null )
        {
            stop();
            return;
        }
        playlist.advance( Playlist.AdvanceReason.COMPLETED );
        // A current index of -1 after advancing means the list has ended, so playback stops and
        // the service ends.
        if ( playlist.getCurrentIndex() == -1 )
        {
            stop();
        }
        else
        {
            sendTrackChanged( playlist.getCurrentIndex() );
            load( playlist.getCurrentItem() );
        }
    }

    @Override
    public boolean onError( MediaPlayer mp, int what, int extra )
    {
        fail( "Playback error " + what + "/" + extra );
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and advance the list.
        return true;
    }

    // Every state change: keep it in the playlist, foreground while Preparing/Playing, broadcast it
    private void setState( PlaybackState newState )
    {
        state = newState;
        if ( playlist != null )
        {
            playlist.playbackState = newState;
        }
        if ( ( newState == PlaybackState.Preparing ) || ( newState == PlaybackState.Playing ) )
        {
            // Calling startForeground again on each Preparing or Playing change replaces the
            // notification, so its now-playing text stays current.
            startForeground( R.id.audio_notification, buildNotification() );
        }
        else
        {
            stopForeground( true );
        }
        Intent intent = new Intent( PREFIX + "broadcast.STATE_CHANGED" ).addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( PREFIX + "extra.STATE", newState.name() );
        intent.putExtra( EXTRA_PLAYER_TYPE, playerType );
        broadcastManager.sendBroadcast( intent );
    }

    private void sendTrackChanged( int index )
    {
        // Every announced index is recorded, including those from skip and completion, so play
        // does not announce the same index twice.
        lastTrackIndex = index;
        Intent intent = new Intent( PREFIX + "broadcast.TRACK_CHANGED" ).addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_TRACK_INDEX, index );
        broadcastManager.sendBroadcast( intent );
    }

    private void sendNowPlayingText()
    {
        Intent intent = new Intent( PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED" ).addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText() );
        broadcastManager.sendBroadcast( intent );
    }

    private Notification buildNotification()
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder( this, CHANNEL_ID )
                .setSmallIcon( android.R.drawable.ic_media_play )
                .setContentTitle( getApplicationInfo().loadLabel( getPackageManager() ) )
                .setContentText( getNowPlayingText() )
                .setCategory( NotificationCompat.CATEGORY_SERVICE )
                .setOngoing( true )
                .setOnlyAlertOnce( true )
                .setShowWhen( false );
        if ( playlist != null )
        {
            // Tapping it opens the playlist's own screen
            Intent intent = new Intent().setClassName( this, playlist.id )
                    .addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP )
                    .putExtra( "fromNotification", true );
            // With request code 0 and FLAG_UPDATE_CURRENT, each rebuild updates the same pending
            // intent instead of adding another.
            builder.setContentIntent( PendingIntent.getActivity( this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT ) );
        }
        return builder.build();
    }
}
