/*
 * Runs the same four checks on the Audio589972 and Audio589979 screens through ScreenHarness,
 * which has started the stub track server and opened the screen before each test. Rows 4 and 5
 * hold the tracks read from the served remote playlist, and row 3 holds the live stream. One test
 * rewrites the served playlist and then refreshes, stops the server and reopens the screen. The
 * others ask for track info on the live stream and across a rotation, and try to set the live
 * stream as an alarm sound.
 */
package com.elrizo.HindiSongsCollections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import trackserver.TrackServer;

// The jobs only a screen whose tracks include a live stream and a remote playlist has.
@RunWith( ParameterizedRobolectricTestRunner.class )
@Config( qualifiers = "w360dp-h640dp" )
public class ExpandableScreenJobsTest extends ScreenHarness
{
    /**
     * name = "{0}" labels each run with its screen.
     */
    @ParameterizedRobolectricTestRunner.Parameters( name = "{0}" )
    public static List<Object[]> screens()
    {
        // Each row is the single constructor argument: the screen's class name without the
        // package, which open() uses to find the dashboard row.
        return Arrays.asList( new Object[][] { { "Audio589972" }, { "Audio589979" } } );
    }

    public ExpandableScreenJobsTest( String screen )
    {
        super( screen );
    }

    @Test
    public void theListShowsTheRemotePlaylistRefreshExpandsAgainAndAReopenLoadsTheSavedFile() throws Exception
    {
        // open() has already settled the screen's startup work, so rows 4 and 5 are the two tracks
        // from the served .m3u.
        assertEquals( "Remote playlist track 1", text( row( 4 ), R.id.row_title ) );
        assertEquals( "Remote playlist track 2", text( row( 5 ), R.id.row_title ) );

        // the remote playlist changes on its host, and a refresh shows it
        Files.write( new File( www, "playlists/" + screen + ".m3u" ).toPath(),
                     ( "#EXTM3U\n#EXTINF:-1,New remote track\nhttp://localhost:8765/audio/" + screen + "_m3u_1.mp3\n" ).getBytes( StandardCharsets.UTF_8 ) );
        // The rewritten file has one #EXTINF entry. After refresh, row 4 shows its title and row 5
        // is not laid out at all, so row() returns null.
        chooseOption( R.id.refresh );
        assertEquals( "New remote track", text( row( 4 ), R.id.row_title ) );
        assertNull( row( 5 ) );

        // with the host gone, a reopened screen still lists them: it loaded the saved playlist file
        server.stop();
        // The old activity is torn down before open() taps the dashboard again. The server is now
        // stopped, so row 4 can only come from storage.
        controller.pause().stop().destroy();
        open();
        assertEquals( "New remote track", text( row( 4 ), R.id.row_title ) );
    }

    @Test
    public void trackInfoOnTheLiveStreamShowsTheStreamStatus() throws Exception
    {
        // Track info arrives asynchronously, so waitFor keeps settling until the latest dialog has
        // its shoutcast_text view.
        chooseContextItem( 3, R.string.audio_context_menu_track_info );
        waitFor( () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById( R.id.shoutcast_text ) != null );
        View info = ShadowDialog.getLatestDialog().findViewById( R.id.scrollview );
        // SONG_TITLE, BITRATE and MAX_LISTENERS are the stub server's stream values. The status is
        // compared through the app's own format strings, so it follows their wording.
        assertTrue( text( info, R.id.title_text ).contains( TrackServer.SONG_TITLE ) );
        String status = text( info, R.id.shoutcast_text );
        assertTrue( status, status.contains( context.getString( R.string.metadata_bitrate, TrackServer.BITRATE ) ) );
        assertTrue( status, status.contains( context.getString( R.string.metadata_max_listeners, TrackServer.MAX_LISTENERS ) ) );
    }

    @Test
    public void trackInfoAskedForJustBeforeARotationComesUpWhileThePlaylistLoadsAgain() throws Exception
    {
        // The request goes straight to onContextItemSelected with no settle, so its work is still
        // pending when the activity is saved and destroyed.
        activity.onContextItemSelected( contextItem( 0, R.string.audio_context_menu_track_info ) );
        Bundle state = new Bundle();
        controller.saveInstanceState( state ).pause().stop().destroy();
        // the progress dialog as a device's Activity saves it (Robolectric's showDialog does not)
        Bundle dialogs = new Bundle();
        // The id listed in savedDialogIds must match the suffix of the android:dialog_ key for the
        // restore to find that dialog's state.
        dialogs.putIntArray( "android:savedDialogIds", new int[] { 3 } );
        dialogs.putBundle( "android:dialog_3", new Bundle() );
        state.putBundle( "android:savedDialogs", dialogs );
        // The new controller reuses the old intent and gets the saved Bundle in setup, so onCreate
        // sees a restore.
        controller = Robolectric.buildActivity( activity.getClass(), activity.getIntent() ).setup( state );
        activity = controller.get();
        waitFor( () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Checking that the owner is the new activity rules out a dialog shown before the
            // rotation.
            return dialog != null && dialog.getOwnerActivity() == activity && dialog.findViewById( R.id.title_text ) != null;
        } );
        assertTrue( text( ShadowDialog.getLatestDialog().findViewById( R.id.scrollview ), R.id.title_text ).contains( "Track 1" ) );
    }

    @Test
    public void aLiveStreamIsRefusedAsASound() throws Exception
    {
        // The storage permission is granted before the choice, and the expected toast is the
        // live-stream refusal, formatted with the alarm_sound label.
        shadowOf( RuntimeEnvironment.getApplication() ).grantPermissions( Manifest.permission.WRITE_EXTERNAL_STORAGE );
        chooseContextItem( 3, R.string.audio_context_menu_alarm_sound );
        assertEquals( context.getString( R.string.unable_to_set_live_stream, context.getString( R.string.alarm_sound ) ), ShadowToast.getTextOfLatestToast() );
    }
}
