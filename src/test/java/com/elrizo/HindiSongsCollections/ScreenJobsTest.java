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
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import trackserver.TrackServer;

// Each job a user does on an audio screen, once per screen. The test plays the device's part only: it runs the
// services the screen starts, grants what the user grants, and gives the media length and a track's tags.
@RunWith( ParameterizedRobolectricTestRunner.class )
@Config( qualifiers = "w360dp-h640dp" )
public class ScreenJobsTest
{
    @ParameterizedRobolectricTestRunner.Parameters( name = "{0}" )
    public static List<Object[]> screens()
    {
        return Arrays.asList( new Object[][] { { "Audio589946" }, { "Audio589948" }, { "Audio589949" }, { "Audio589950" }, { "Audio589952" },
                                              { "Audio589953" }, { "Audio589956" } } );
    }

    private static final String PACKAGE = "com.elrizo.HindiSongsCollections";

    private final String screen;
    private final Context context = RuntimeEnvironment.getApplication();
    private TrackServer server;
    private AudioService audioService;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public ScreenJobsTest( String screen )
    {
        this.screen = screen;
    }

    @Before
    public void device() throws Exception
    {
        server = new TrackServer( TrackServer.DEFAULT_PORT, new File( "stubs/www" ) );
        server.start();
        ShadowMediaPlayer.setMediaInfoProvider( source -> new ShadowMediaPlayer.MediaInfo( 60000, 0 ) );
        ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
        DataSource.setFileDescriptorTransform( ( fd, offset ) -> "asset@" + offset );
        audioService = Robolectric.buildService( AudioService.class ).create().get();
        shadowOf( RuntimeEnvironment.getApplication() ).setComponentNameAndServiceForBindService(
            new ComponentName( context, AudioService.class ), audioService.onBind( null ) );
        open();
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    // opens the screen the way a user does: a tap on its title in the dashboard
    private void open() throws Exception
    {
        Dashboard dashboard = Robolectric.buildActivity( Dashboard.class ).setup().get();
        ListView list = dashboard.findViewById( R.id.dashboard_list );
        int position = Arrays.asList( context.getResources().getStringArray( R.array.dashboard_classes ) ).indexOf( PACKAGE + "." + screen );
        list.performItemClick( null, position, position );
        Intent intent = shadowOf( dashboard ).getNextStartedActivity();
        controller = Robolectric.buildActivity( Class.forName( intent.getComponent().getClassName() ).asSubclass( Activity.class ), intent ).setup();
        activity = controller.get();
        settle();
    }

    // runs the main looper and the services the screen started, until nothing is left to do
    private void settle() throws Exception
    {
        for ( int round = 0; round < 5; round++ )
        {
            shadowOf( Looper.getMainLooper() ).idle();
            Intent intent;
            while ( ( intent = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedService() ) != null )
            {
                Class<? extends Service> type = Class.forName( intent.getComponent().getClassName() ).asSubclass( Service.class );
                if ( type == AudioService.class )
                {
                    audioService.onStartCommand( intent, 0, 1 );
                }
                else
                {
                    Method handle = IntentService.class.getDeclaredMethod( "onHandleIntent", Intent.class );
                    handle.setAccessible( true );
                    handle.invoke( Robolectric.buildService( type, intent ).create().get(), intent );
                }
                shadowOf( Looper.getMainLooper() ).idle();
            }
        }
    }

    private void waitFor( BooleanSupplier condition ) throws Exception
    {
        for ( int i = 0; i < 200 && !condition.getAsBoolean(); i++ )
        {
            Thread.sleep( 20 );
            settle();
        }
        assertTrue( condition.getAsBoolean() );
    }

    private View row( int position )
    {
        RecyclerView recycler = activity.findViewById( R.id.recycler );
        recycler.measure( View.MeasureSpec.makeMeasureSpec( 1080, View.MeasureSpec.EXACTLY ), View.MeasureSpec.makeMeasureSpec( 1920, View.MeasureSpec.EXACTLY ) );
        recycler.layout( 0, 0, 1080, 1920 );
        return recycler.getLayoutManager().findViewByPosition( position );
    }

    private String text( View parent, int id )
    {
        return ( (TextView)parent.findViewById( id ) ).getText().toString();
    }

    private void click( int id ) throws Exception
    {
        activity.findViewById( id ).performClick();
        settle();
    }

    private Menu optionsMenu()
    {
        MenuBuilder menu = new MenuBuilder( activity );
        activity.onCreateOptionsMenu( menu );
        activity.onPrepareOptionsMenu( menu );
        return menu;
    }

    private void chooseOption( int id ) throws Exception
    {
        MenuItem item = optionsMenu().findItem( id );
        activity.onOptionsItemSelected( item );
        settle();
    }

    private ContextMenuBuilder contextMenu( int position )
    {
        ContextMenuBuilder menu = new ContextMenuBuilder( activity );
        row( position ).createContextMenu( menu );
        return menu;
    }

    private MenuItem contextItem( int position, int titleId )
    {
        ContextMenuBuilder menu = contextMenu( position );
        String title = context.getString( titleId );
        for ( int i = 0; i < menu.size(); i++ )
            if ( title.equals( menu.getItem( i ).getTitle().toString() ) )
                return menu.getItem( i );
        return null;
    }

    private void chooseContextItem( int position, int titleId ) throws Exception
    {
        activity.onContextItemSelected( contextItem( position, titleId ) );
        settle();
    }

    private String sharedText()
    {
        Intent intent = shadowOf( activity ).getNextStartedActivity();
        if ( Intent.ACTION_CHOOSER.equals( intent.getAction() ) )
            intent = intent.getParcelableExtra( Intent.EXTRA_INTENT );
        assertEquals( Intent.ACTION_SEND, intent.getAction() );
        return intent.getStringExtra( Intent.EXTRA_TEXT );
    }

    @Test
    public void opensFromTheDashboardAndListsItsTracks()
    {
        assertEquals( "Track 1", text( row( 0 ), R.id.row_title ) );
        assertEquals( "Silent asset", text( row( 0 ), R.id.row_description ) );
        assertEquals( "Track 3", text( row( 2 ), R.id.row_title ) );
        assertEquals( "Stub server file", text( row( 2 ), R.id.row_description ) );
    }

    @Test
    public void aTapPlaysTheTrackAndTheControlsDriveTheService() throws Exception
    {
        row( 1 ).performClick();
        settle();
        assertEquals( AudioService.PlaybackState.Playing, audioService.getPlaybackState() );
        assertEquals( "Track 2", audioService.getCurrentItem().title );
        assertTrue( text( activity.getWindow().getDecorView(), R.id.track_title ).contains( "Track 2" ) );
        assertEquals( "1:00", text( activity.getWindow().getDecorView(), R.id.time_total ) );
        assertEquals( 60000, ( (SeekBar)activity.findViewById( R.id.seekbar ) ).getMax() );
        assertTrue( row( 1 ).isActivated() );
        assertFalse( row( 0 ).isActivated() );
        assertTrue( shadowOf( audioService ).getLastForegroundNotification().extras.getCharSequence( "android.text" ).toString().contains( "Track 2" ) );

        click( R.id.pause );
        assertEquals( AudioService.PlaybackState.Paused, audioService.getPlaybackState() );
        click( R.id.play );
        assertEquals( AudioService.PlaybackState.Playing, audioService.getPlaybackState() );
        click( R.id.next );
        assertEquals( "Track 3", audioService.getCurrentItem().title );
        click( R.id.prev );
        assertEquals( "Track 2", audioService.getCurrentItem().title );
        assertTrue( row( 1 ).isActivated() );

        chooseOption( R.id.stop );
        assertEquals( AudioService.PlaybackState.Stopped, audioService.getPlaybackState() );
    }

    @Test
    public void shuffleAndRepeatChangeTheModesSayItAndSurviveARestart() throws Exception
    {
        click( R.id.indicator_shuffle );
        assertEquals( context.getString( R.string.audio_shuffle_is_on ), ShadowToast.getTextOfLatestToast() );
        click( R.id.indicator_repeat );
        assertEquals( context.getString( R.string.repeating_current_song ), ShadowToast.getTextOfLatestToast() );
        chooseOption( R.id.repeat_mode_all );

        controller.pause().stop().destroy();
        open();
        Menu menu = optionsMenu();
        assertTrue( menu.findItem( R.id.shuffle_mode_on ).isChecked() );
        assertTrue( menu.findItem( R.id.repeat_mode_all ).isChecked() );
    }

    @Test
    public void trackInfoShowsTheTitleDescriptionAndTags() throws Exception
    {
        String folder = screen + "/" + context.getAssets().list( screen )[0].split( "/" )[0];
        long offset = context.getAssets().openFd( folder + "/track1.mp3" ).getStartOffset();
        DataSource track = DataSource.toDataSource( "asset@" + offset );
        ShadowMediaMetadataRetriever.addMetadata( track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Artist" );
        ShadowMediaMetadataRetriever.addMetadata( track, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Some Album" );
        ShadowMediaMetadataRetriever.addMetadata( track, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001" );

        chooseContextItem( 0, R.string.audio_context_menu_track_info );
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
        shadowOf( appOps ).setMode( AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), PACKAGE, AppOpsManager.MODE_ERRORED );
        assertFalse( Settings.System.canWrite( context ) );

        chooseContextItem( 0, R.string.audio_context_menu_notification_sound );
        Dialog confirm = ShadowDialog.getLatestDialog();
        ( (android.support.v7.app.AlertDialog)confirm ).getButton( Dialog.BUTTON_POSITIVE ).performClick();
        settle();
        Intent settings = shadowOf( activity ).getNextStartedActivity();
        assertEquals( Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction() );

        shadowOf( appOps ).setMode( AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), PACKAGE, AppOpsManager.MODE_ALLOWED );
        shadowOf( activity ).receiveResult( settings, Activity.RESULT_OK, null );
        settle();
        String[] asked = shadowOf( activity ).getLastRequestedPermission().requestedPermissions;
        assertEquals( Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0] );

        shadowOf( RuntimeEnvironment.getApplication() ).grantPermissions( Manifest.permission.WRITE_EXTERNAL_STORAGE );
        activity.onRequestPermissionsResult( shadowOf( activity ).getLastRequestedPermission().requestCode, asked,
                                             new int[] { PackageManager.PERMISSION_GRANTED } );
        settle();
        assertNotNull( RingtoneManager.getActualDefaultRingtoneUri( context, RingtoneManager.TYPE_NOTIFICATION ) );
    }

    @Test
    public void theRingtoneIsOfferedOnlyWithAPhone()
    {
        assertNotNull( contextItem( 0, R.string.audio_context_menu_ringtone ) );
        shadowOf( context.getSystemService( TelephonyManager.class ) ).setPhoneType( TelephonyManager.PHONE_TYPE_NONE );
        assertEquals( null, contextItem( 0, R.string.audio_context_menu_ringtone ) );
    }

    @Test
    public void shareSendsTheTrackText() throws Exception
    {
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
        MenuBuilder menu = new MenuBuilder( activity );
        activity.onOptionsItemSelected( menu.add( 0, android.R.id.home, 0, "Up" ) );
        assertEquals( Dashboard.class.getName(), shadowOf( activity ).getNextStartedActivity().getComponent().getClassName() );
        assertTrue( activity.isFinishing() );
    }
}
