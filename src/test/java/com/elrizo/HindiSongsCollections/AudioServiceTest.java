/*
 * Checks AudioService's playback commands and end-of-track rules against the three-track
 * Audio589946 playlist. The @Before method registers a local receiver that records the state
 * string of each STATE_CHANGED broadcast in states. It then creates the service and hands it the
 * playlist with autoplay off, so nothing plays until a test sends a command. Each command goes
 * straight to onStartCommand and is followed by idling the main looper, so broadcasts and player
 * callbacks have landed before the next assertion. playToTheEnd advances 1100 ms of looper time,
 * past the one-second track length, so the current track completes.
 */
package com.elrizo.HindiSongsCollections;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

// AudioService driven as a screen drives it: bound, handed the playlist, then sent command intents.
@RunWith( RobolectricTestRunner.class )
public class AudioServiceTest
{
    /**
     * Start of the service's action and extra names; the state broadcast action and its STATE
     * extra are both built from it.
     */
    private static final String PREFIX = "com.elrizo.HindiSongsCollections.";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds state strings in broadcast order; the first test reads it both whole and at its last
     * entry.
     */
    private final List<String> states = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void bind()
    {
        // the device's part: every track plays for one second
        ShadowMediaPlayer.setMediaInfoProvider( source -> new ShadowMediaPlayer.MediaInfo( 1000, 0 ) );
        IntentFilter filter = new IntentFilter( PREFIX + "broadcast.STATE_CHANGED" );
        // An intent carrying the default category still matches with it added, and one with no
        // categories matches either way.
        filter.addCategory( Intent.CATEGORY_DEFAULT );
        LocalBroadcastManager.getInstance( context ).registerReceiver( new BroadcastReceiver()
        {
            @Override
            public void onReceive( Context c, Intent intent )
            {
                states.add( intent.getStringExtra( PREFIX + "extra.STATE" ) );
            }
        }, filter );

        // create() runs onCreate only; nothing binds, and the tests call the service's methods on
        // this instance directly.
        service = Robolectric.buildService( AudioService.class ).create().get();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( context );
        builder.name = "Audio589946/playlist_0";
        playlist = builder.fromResources( context, R.array.Audio589946_track_files, R.array.Audio589946_track_titles,
                                          R.array.Audio589946_track_descriptions, R.array.Audio589946_track_types ).build();
        service.setPlaylist( playlist );
        // With start index 0 and autoplay off, setting the playlist broadcasts nothing, so states
        // holds exactly what the first command causes.
        service.startIndex = 0;
        service.setAutoPlay( false );
    }

    /**
     * The intent is passed to onStartCommand with flags 0 and start id 1. An index of -1 is what
     * the tests send when they choose no track, and they expect the current track to stay.
     */
    private void command( String action, int index )
    {
        service.onStartCommand( new Intent( action, null, context, AudioService.class ).putExtra( PREFIX + "extra.TRACK_INDEX", index ), 0, 1 );
        shadowOf( Looper.getMainLooper() ).idle();
    }

    private void play( int index )
    {
        // The action string is taken from the service, so the test does not spell it out.
        command( service.getPlayAction(), index );
    }

    private void playToTheEnd()
    {
        // The 1000 ms length from MediaInfo(1000, 0) plus 100 ms to spare makes completion fire;
        // the 0 is the preparation delay.
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 1100 ) );
    }

    @Test
    public void playPauseNextAndPrevChangeTheStateAndTheTrack()
    {
        // From stopped, play(1) broadcasts Preparing and then Playing, and index 1 is titled Track
        // 2, so titles count from one and indices from zero.
        play( 1 );
        assertEquals( Arrays.asList( "Preparing", "Playing" ), states );
        assertEquals( AudioService.PlaybackState.Playing, playlist.playbackState );
        assertEquals( "Track 2", service.getNowPlayingText() );
        assertEquals( 1000, service.getDuration() );

        // Pause, then play with -1, resumes the same track, and the index stays 1.
        command( service.getPauseAction(), -1 );
        assertEquals( AudioService.PlaybackState.Paused, service.getPlaybackState() );
        play( -1 );
        assertEquals( AudioService.PlaybackState.Playing, service.getPlaybackState() );
        assertEquals( 1, playlist.getCurrentIndex() );

        // next steps from index 2 to 3? No: it steps from 1 to 2 and keeps playing.
        command( service.getNextAction(), -1 );
        assertEquals( 2, playlist.getCurrentIndex() );
        assertEquals( "Track 3", service.getCurrentItem().title );
        assertEquals( AudioService.PlaybackState.Playing, service.getPlaybackState() );

        // Two prevs from index 2 step back one at a time to 0.
        command( service.getPrevAction(), -1 );
        command( service.getPrevAction(), -1 );
        assertEquals( 0, playlist.getCurrentIndex() );

        // Stop keeps the current item, so it is still Track 1, and the last broadcast state is
        // Stopped.
        command( service.getStopAction(), -1 );
        assertEquals( "Stopped", states.get( states.size() - 1 ) );
        assertEquals( "Track 1", service.getCurrentItem().title );
    }

    @Test
    public void theEndOfTheListStopsUnlessRepeatingAll()
    {
        // Index 2 is the last track, so with no repeat mode completion stops playback and sets the
        // index to -1.
        play( 2 );
        playToTheEnd();
        assertEquals( AudioService.PlaybackState.Stopped, service.getPlaybackState() );
        assertEquals( -1, playlist.getCurrentIndex() );

        // With ALL_TRACKS the same completion wraps from 2 to 0, and playback goes on.
        service.setRepeatMode( Playlist.RepeatMode.ALL_TRACKS );
        play( 2 );
        playToTheEnd();
        assertEquals( 0, playlist.getCurrentIndex() );
        assertEquals( AudioService.PlaybackState.Playing, service.getPlaybackState() );
    }

    @Test
    public void repeatingOneTrackKeepsIt()
    {
        // With ONE_TRACK, completion replays index 1 instead of advancing.
        service.setRepeatMode( Playlist.RepeatMode.ONE_TRACK );
        play( 1 );
        playToTheEnd();
        assertEquals( 1, playlist.getCurrentIndex() );
        assertEquals( AudioService.PlaybackState.Playing, service.getPlaybackState() );
    }

    @Test
    public void shuffleVisitsEveryTrackOnceBeforeTheListEnds()
    {
        // Shuffle mode is set before shuffle() is called. A MANUAL advance then picks the first
        // shuffled track, and play(-1) starts it.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        playlist.advance( Playlist.AdvanceReason.MANUAL );
        play( -1 );
        HashSet<Integer> played = new HashSet<>();
        // The loop ends when the list runs out (-1) or a track comes back (add returns false). The
        // asserts hold only if all three tracks play once and the third completion ends the list.
        while ( playlist.getCurrentIndex() != -1 && played.add( playlist.getCurrentIndex() ) )
            playToTheEnd();
        assertEquals( 3, played.size() );
        assertEquals( AudioService.PlaybackState.Stopped, service.getPlaybackState() );
    }
}
