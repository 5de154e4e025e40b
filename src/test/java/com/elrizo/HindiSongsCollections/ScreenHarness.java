/*
 * Base class for screen tests. Subclasses pass a screen's class name, and the @Before method gives
 * each test a stub track server over a temporary copy of stubs/www, a created AudioService wired
 * to answer bindService, and the screen opened from the dashboard and settled. Started services
 * run only inside settle, which click, chooseOption, chooseContextItem and open each end by
 * calling. Rows, menus and dialogs are read from views the harness lays out or builds, and the
 * server is stopped after each test.
 */
package com.elrizo.HindiSongsCollections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import trackserver.TrackServer;

// Drives an audio screen as a user does. It plays the device's part only: it runs the services the screen starts,
// serves the remote tracks from the stub track server, grants what the user grants, and gives the media length.
public abstract class ScreenHarness
{
    protected static final String PACKAGE = "com.elrizo.HindiSongsCollections";

    /**
     * Holds the class name without the package, such as Audio589972; open() looks up PACKAGE + "."
     * + screen.
     */
    protected final String screen;
    protected final Context context = RuntimeEnvironment.getApplication();
    protected File www;                 // the stub track server's folder: a copy of stubs/www
    protected TrackServer server;
    protected AudioService audioService;
    /**
     * A test that rebuilds the activity, as the rotation test does, must replace controller and
     * activity together.
     */
    protected ActivityController<? extends Activity> controller;
    protected Activity activity;

    protected ScreenHarness( String screen )
    {
        this.screen = screen;
    }

    @Before
    public void device() throws Exception
    {
        // Each test gets a fresh folder, so a test that rewrites a served file leaves stubs/www as
        // it was for the next test.
        www = Files.createTempDirectory( "www" ).toFile();
        for ( String folder : new String[] { "audio", "playlists" } )
        {
            new File( www, folder ).mkdir();
            // listFiles returns null when the folder is missing, so stubs/www/audio and
            // stubs/www/playlists must exist under the working directory.
            for ( File file : new File( "stubs/www", folder ).listFiles() )
                Files.copy( file.toPath(), new File( new File( www, folder ), file.getName() ).toPath() );
        }
        server = new TrackServer( TrackServer.DEFAULT_PORT, www );
        server.start();
        // Keys each file-descriptor data source by its offset alone, as asset@ plus the offset,
        // which is the form the media info provider is asked about.
        DataSource.setFileDescriptorTransform( ( fd, offset ) -> "asset@" + offset );
        // The service and its bind wiring come before open(), so the screen can bind while it is
        // being set up.
        audioService = startDevice();
        open();
    }

    // the device's part that every run needs: storage, a playable length for any track, AudioService to bind
    static AudioService startDevice()
    {
        // Every source reports a 60000 ms length with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider( source -> new ShadowMediaPlayer.MediaInfo( 60000, 0 ) );
        ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
        // Being static and package-level, this can be used without a ScreenHarness subclass.
        AudioService audioService = Robolectric.buildService( AudioService.class ).create().get();
        // bindService for AudioService returns this instance's binder, so the screen and the test
        // work on one service.
        shadowOf( RuntimeEnvironment.getApplication() ).setComponentNameAndServiceForBindService(
            new ComponentName( RuntimeEnvironment.getApplication(), AudioService.class ), audioService.onBind( null ) );
        return audioService;
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    // opens the screen the way a user does: a tap on its title in the dashboard
    protected void open() throws Exception
    {
        Dashboard dashboard = Robolectric.buildActivity( Dashboard.class ).setup().get();
        ListView list = dashboard.findViewById( R.id.dashboard_list );
        // The row position is the screen's index in dashboard_classes; a screen not listed there
        // gives -1.
        int position = Arrays.asList( context.getResources().getStringArray( R.array.dashboard_classes ) ).indexOf( PACKAGE + "." + screen );
        list.performItemClick( null, position, position );
        Intent intent = shadowOf( dashboard ).getNextStartedActivity();
        // The class comes from the intent the dashboard started, so the test runs whatever that
        // row launches.
        controller = Robolectric.buildActivity( Class.forName( intent.getComponent().getClassName() ).asSubclass( Activity.class ), intent ).setup();
        activity = controller.get();
        settle();
    }

    // runs the main looper and the services the screen started, until nothing is left to do
    protected void settle() throws Exception
    {
        runServices( audioService );
    }

    static void runServices( AudioService audioService ) throws Exception
    {
        // Five rounds, because handling an intent can post looper work that starts more services.
        // Each round drains the queue, and anything started after the fifth round stays queued.
        for ( int round = 0; round < 5; round++ )
        {
            shadowOf( Looper.getMainLooper() ).idle();
            Intent intent;
            while ( ( intent = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedService() ) != null )
            {
                Class<? extends Service> type = Class.forName( intent.getComponent().getClassName() ).asSubclass( Service.class );
                // AudioService is never rebuilt: its intents go to the bound instance, so its
                // state carries over.
                if ( type == AudioService.class )
                {
                    audioService.onStartCommand( intent, 0, 1 );
                }
                else
                {
                    // Every other started service is treated as an IntentService: a new instance
                    // each time, with the protected onHandleIntent called by reflection on the
                    // test thread.
                    Method handle = IntentService.class.getDeclaredMethod( "onHandleIntent", Intent.class );
                    handle.setAccessible( true );
                    handle.invoke( Robolectric.buildService( type, intent ).create().get(), intent );
                }
                shadowOf( Looper.getMainLooper() ).idle();
            }
        }
    }

    protected void waitFor( BooleanSupplier condition ) throws Exception
    {
        // Makes up to 200 tries 20 ms apart, about four seconds of real time, for work done on
        // other threads. Each try settles first, and the final assert fails the test if the
        // condition never held.
        for ( int i = 0; i < 200 && !condition.getAsBoolean(); i++ )
        {
            Thread.sleep( 20 );
            settle();
        }
        assertTrue( condition.getAsBoolean() );
    }

    protected View row( int position )
    {
        RecyclerView recycler = activity.findViewById( R.id.recycler );
        // Measuring and laying out at 1080 by 1920 px makes the layout manager create row views. A
        // position that gets no view returns null.
        recycler.measure( View.MeasureSpec.makeMeasureSpec( 1080, View.MeasureSpec.EXACTLY ), View.MeasureSpec.makeMeasureSpec( 1920, View.MeasureSpec.EXACTLY ) );
        recycler.layout( 0, 0, 1080, 1920 );
        return recycler.getLayoutManager().findViewByPosition( position );
    }

    protected String text( View parent, int id )
    {
        // parent must hold a TextView with this id.
        return ( (TextView)parent.findViewById( id ) ).getText().toString();
    }

    protected void click( int id ) throws Exception
    {
        activity.findViewById( id ).performClick();
        settle();
    }

    protected Menu optionsMenu()
    {
        // The activity's own create and prepare callbacks fill the menu, so items changed in
        // onPrepareOptionsMenu appear as a user would see them.
        MenuBuilder menu = new MenuBuilder( activity );
        activity.onCreateOptionsMenu( menu );
        activity.onPrepareOptionsMenu( menu );
        return menu;
    }

    protected void chooseOption( int id ) throws Exception
    {
        MenuItem item = optionsMenu().findItem( id );
        activity.onOptionsItemSelected( item );
        settle();
    }

    protected ContextMenuBuilder contextMenu( int position )
    {
        ContextMenuBuilder menu = new ContextMenuBuilder( activity );
        // The menu is built from the row's view, so the position must be laid out by row().
        row( position ).createContextMenu( menu );
        return menu;
    }

    protected MenuItem contextItem( int position, int titleId )
    {
        ContextMenuBuilder menu = contextMenu( position );
        String title = context.getString( titleId );
        // Items are matched by their shown title, not their id, and null is returned when none
        // matches.
        for ( int i = 0; i < menu.size(); i++ )
            if ( title.equals( menu.getItem( i ).getTitle().toString() ) )
                return menu.getItem( i );
        return null;
    }

    protected void chooseContextItem( int position, int titleId ) throws Exception
    {
        activity.onContextItemSelected( contextItem( position, titleId ) );
        settle();
    }

    protected String sharedText()
    {
        Intent intent = shadowOf( activity ).getNextStartedActivity();
        // A share may be wrapped in a chooser; the inner SEND intent is then in EXTRA_INTENT.
        if ( Intent.ACTION_CHOOSER.equals( intent.getAction() ) )
            intent = intent.getParcelableExtra( Intent.EXTRA_INTENT );
        assertEquals( Intent.ACTION_SEND, intent.getAction() );
        return intent.getStringExtra( Intent.EXTRA_TEXT );
    }
}
