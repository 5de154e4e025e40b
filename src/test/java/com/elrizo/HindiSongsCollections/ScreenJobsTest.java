/*
 * Runs eight user-level checks against each of twelve audio screens, so every test method executes
 * once per screen name handed to the ScreenHarness constructor. The tests reach the screen only
 * through the harness's members (activity, audioService, controller, row, text, click,
 * chooseOption, chooseContextItem and the like). They read results back from the views, the
 * playback service, toasts, dialogs, started intents and system settings through Robolectric
 * shadows. A step that sets work going is followed by settle, waitFor or an explicit main-looper
 * idle before anything is asserted.
 */
package com.elrizo.HindiSongsCollections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import com.android.internal.view.menu.MenuBuilder;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

// Each job a user does on an audio screen, once per screen (the device's part: ScreenHarness, and a track's tags).
@RunWith( ParameterizedRobolectricTestRunner.class )
@Config( qualifiers = "w360dp-h640dp" )
public class ScreenJobsTest extends ScreenHarness
{
    /**
     * The "{0}" pattern labels each run with its screen string, so a failure names the screen it
     * happened on.
     */
    @ParameterizedRobolectricTestRunner.Parameters( name = "{0}" )
    public static List<Object[]> screens()
    {
        // One row per screen and one value per row, matching the single String parameter of the
        // constructor.
        return Arrays.asList( new Object[][] { { "Audio589946" }, { "Audio589948" }, { "Audio589949" }, { "Audio589950" }, { "Audio589952" },
                                              { "Audio589953" }, { "Audio589956" }, { "Audio589957" }, { "Audio589958" }, { "Audio589972" },
                                              { "Audio589979" }, { "Audio589985" } } );
    }

    /**
     * The runner builds a fresh instance for every pair of test method and screen, so no state
     * carries over between tests.
     */
    public ScreenJobsTest( String screen )
    {
        super( screen );
    }

    @Test
    public void opensFromTheDashboardAndListsItsTracks()
    {
        assertEquals( "Track 1", text( row( 0 ), R.id.row_title ) );
        // Rows 0 and 2 carry different descriptions, so a list that repeated or reordered its
        // entries would fail here.
        assertEquals( "Silent asset", text( row( 0 ), R.id.row_description ) );
        assertEquals( "Track 3", text( row( 2 ), R.id.row_title ) );
        assertEquals( "Stub server file", text( row( 2 ), R.id.row_description ) );
    }

    @Test
    public void aTapPlaysTheTrackAndTheControlsDriveTheService() throws Exception
    {
        // Row 1 is the second track, so playback must report "Track 2", not the first item.
        row( 1 ).performClick();
        settle();
        assertEquals( AudioService.PlaybackState.Playing, audioService.getPlaybackState() );
        assertEquals( "Track 2", audioService.getCurrentItem().title );
        assertTrue( text( activity.getWindow().getDecorView(), R.id.track_title ).contains( "Track 2" ) );
        // The total time and the seek bar's maximum must agree: a 60000 ms track shows as "1:00",
        // so the bar counts milliseconds.
        assertEquals( "1:00", text( activity.getWindow().getDecorView(), R.id.time_total ) );
        assertEquals( 60000, ( (SeekBar)activity.findViewById( R.id.seekbar ) ).getMax() );
        // Advances 3.5 s of main-looper time. The clock must then read "0:03", and the bar only
        // needs to be at least 3000 ms, because it may lag the last update.
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 3500 ) );
        assertEquals( "0:03", text( activity.getWindow().getDecorView(), R.id.time_current ) );
        assertTrue( ( (SeekBar)activity.findViewById( R.id.seekbar ) ).getProgress() >= 3000 );
        // Only the row of the playing track is marked activated. Row 0 stays off.
        assertTrue( row( 1 ).isActivated() );
        assertFalse( row( 0 ).isActivated() );
        // The track title must also reach the foreground notification's "android.text" extra, not
        // just the screen.
        assertTrue( shadowOf( audioService ).getLastForegroundNotification().extras.getCharSequence( "android.text" ).toString().contains( "Track 2" ) );

        click( R.id.pause );
        assertEquals( AudioService.PlaybackState.Paused, audioService.getPlaybackState() );
        click( R.id.play );
        assertEquals( AudioService.PlaybackState.Playing, audioService.getPlaybackState() );
        click( R.id.next );
        assertEquals( "Track 3", audioService.getCurrentItem().title );
        // Next moved to Track 3, so prev must bring back Track 2 and its row must be activated
        // again.
        click( R.id.prev );
        assertEquals( "Track 2", audioService.getCurrentItem().title );
        assertTrue( row( 1 ).isActivated() );

        // Stop is reached through chooseOption rather than click, unlike the other controls.
        chooseOption( R.id.stop );
        assertEquals( AudioService.PlaybackState.Stopped, audioService.getPlaybackState() );
    }

    @Test
    public void shuffleAndRepeatChangeTheModesSayItAndSurviveARestart() throws Exception
    {
        // Each tap has to produce its own toast. The string resources are compared so the check
        // does not depend on the wording.
        click( R.id.indicator_shuffle );
        assertEquals( context.getString( R.string.audio_shuffle_is_on ), ShadowToast.getTextOfLatestToast() );
        click( R.id.indicator_repeat );
        assertEquals( context.getString( R.string.repeating_current_song ), ShadowToast.getTextOfLatestToast() );
        chooseOption( R.id.repeat_mode_all );

        // Runs the whole pause, stop, destroy sequence. The checked menu items after open() can
        // then only come from modes stored outside the destroyed activity.
        controller.pause().stop().destroy();
        open();
        Menu menu = optionsMenu();
        assertTrue( menu.findItem( R.id.shuffle_mode_on ).isChecked() );
        assertTrue( menu.findItem( R.id.repeat_mode_all ).isChecked() );
    }

    @Test
    public void trackInfoShowsTheTitleDescriptionAndTags() throws Exception
    {
        // Builds the asset folder from the first entry listed under the screen, keeping its first
        // path segment; for "Audio589946" listing "playlist_0" this gives
        // "Audio589946/playlist_0".
        String folder = screen + "/" + context.getAssets().list( screen )[0].split( "/" )[0];
        long offset = context.getAssets().openFd( folder + "/track1.mp3" ).getStartOffset();
        // Tags registered under this key are found only if the file-descriptor transform in use
        // maps track 1's descriptor to the same "asset@" plus start-offset string.
        DataSource track = DataSource.toDataSource( "asset@" + offset );
        ShadowMediaMetadataRetriever.addMetadata( track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Artist" );
        ShadowMediaMetadataRetriever.addMetadata( track, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Some Album" );
        ShadowMediaMetadataRetriever.addMetadata( track, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001" );

        chooseContextItem( 0, R.string.audio_context_menu_track_info );
        // Polls until the dialog exists and its title view is there. A dialog shown before its
        // content would otherwise fail the lookups below.
        waitFor( () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById( R.id.title_text ) != null );
        Dialog dialog = ShadowDialog.getLatestDialog();
        View info = dialog.findViewById( R.id.scrollview );
        assertTrue( text( info, R.id.title_text ).contains( "Track 1" ) );
        assertEquals( "Some Artist", text( info, R.id.artist_text ) );
        assertEquals( "Some Album", text( info, R.id.album_text ) );
        assertEquals( "2001", text( info, R.id.year_text ) );
        assertEquals( "Silent asset", text( info, R.id.description_text ) );
    }

    @Test
    public void setAsSoundAsksForThePermissionsThenSetsIt() throws Exception
    {
        AppOpsManager appOps = context.getSystemService( AppOpsManager.class );
        // Denies the WRITE_SETTINGS app op, so the screen must first send the user to the system
        // settings page (checked by the canWrite assertion).
        shadowOf( appOps ).setMode( AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), PACKAGE, AppOpsManager.MODE_ERRORED );
        assertFalse( Settings.System.canWrite( context ) );

        chooseContextItem( 0, R.string.audio_context_menu_notification_sound );
        Dialog confirm = ShadowDialog.getLatestDialog();
        ( (android.support.v7.app.AlertDialog)confirm ).getButton( Dialog.BUTTON_POSITIVE ).performClick();
        settle();
        Intent settings = shadowOf( activity ).getNextStartedActivity();
        assertEquals( Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction() );

        // Allows the op before delivering the result, as if the user had granted it on the
        // settings page. The storage permission is only requested after that.
        shadowOf( appOps ).setMode( AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), PACKAGE, AppOpsManager.MODE_ALLOWED );
        shadowOf( activity ).receiveResult( settings, Activity.RESULT_OK, null );
        settle();
        String[] asked = shadowOf( activity ).getLastRequestedPermission().requestedPermissions;
        assertEquals( Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0] );

        shadowOf( RuntimeEnvironment.getApplication() ).grantPermissions( Manifest.permission.WRITE_EXTERNAL_STORAGE );
        // Answers with the same request code that was used, so the activity can tell which request
        // is being answered.
        activity.onRequestPermissionsResult( shadowOf( activity ).getLastRequestedPermission().requestCode, asked,
                                             new int[] { PackageManager.PERMISSION_GRANTED } );
        settle();
        // A non-null default notification URI shows the sound was set only after both permissions
        // were granted.
        assertNotNull( RingtoneManager.getActualDefaultRingtoneUri( context, RingtoneManager.TYPE_NOTIFICATION ) );
    }

    @Test
    public void theRingtoneIsOfferedOnlyWithAPhone()
    {
        assertNotNull( contextItem( 0, R.string.audio_context_menu_ringtone ) );
        // With no phone radio, re-reading the context menu must no longer offer the ringtone
        // entry.
        shadowOf( context.getSystemService( TelephonyManager.class ) ).setPhoneType( TelephonyManager.PHONE_TYPE_NONE );
        assertEquals( null, contextItem( 0, R.string.audio_context_menu_ringtone ) );
    }

    @Test
    public void shareSendsTheTrackText() throws Exception
    {
        // Sharing is tried from two places: the context menu of row 0, and the options menu while
        // row 2 plays.
        chooseContextItem( 0, R.string.audio_context_menu_share );
        assertTrue( sharedText().contains( "Track 1" ) );

        row( 2 ).performClick();
        settle();
        chooseOption( R.id.share );
        String text = sharedText();
        assertTrue( text.contains( "Track 3" ) );
        assertTrue( text.contains( "http://localhost:8765/audio/" + screen + ".mp3" ) );
    }

    @Test
    public void upReturnsToTheDashboard() throws Exception
    {
        // A bare MenuBuilder supplies a home item without inflating the activity's own menu.
        MenuBuilder menu = new MenuBuilder( activity );
        activity.onOptionsItemSelected( menu.add( 0, android.R.id.home, 0, "Up" ) );
        assertEquals( Dashboard.class.getName(), shadowOf( activity ).getNextStartedActivity().getComponent().getClassName() );
        // Up must both start the dashboard and finish this screen, so Back does not return to it.
        assertTrue( activity.isFinishing() );
    }
}
