/*
 * Starts the stub server before the device and the activity, so their first requests find it, then
 * pumps the main looper and the started services in fixed rounds before reading the screen. The
 * activity comes from the intent's component, so the launcher and a named activity take the same
 * path through setup, text dump and picture.
 */
package com.elrizo.HindiSongsCollections;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import trackserver.TrackServer;

//
// The start (not part of the test run): `mvn -Pstart test [-Dactivity=Audio589946]` launches the manifest's
// launcher, or the named activity, in Robolectric with the stub track server of stubs/ on its default port, lets
// the main looper and the started services run, prints the texts on screen and writes target/<activity>.png.
// The device's part is ScreenHarness.startDevice's.
//
@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
@Config( qualifiers = "w360dp-h640dp" )
public class AppStart
{
    @Test
    public void start() throws Exception
    {
        TrackServer server = new TrackServer( TrackServer.DEFAULT_PORT, new File( "stubs/www" ) );
        server.start();
        AudioService audioService = ScreenHarness.startDevice();

        Context context = RuntimeEnvironment.getApplication();
        String name = System.getProperty( "activity", "" );
        Intent intent = name.isEmpty()
            ? context.getPackageManager().getLaunchIntentForPackage( context.getPackageName() )
            : new Intent().setClassName( context, context.getPackageName() + "." + name );
        // Both branches yield an intent with a component, whose class is loaded and checked to be
        // an Activity for buildActivity.
        Class<? extends Activity> type = Class.forName( intent.getComponent().getClassName() ).asSubclass( Activity.class );

        Activity activity = Robolectric.buildActivity( type, intent ).setup().get();
        // Twenty rounds each idle the main looper by 100 ms of virtual time and sleep 50 ms of
        // real time for background threads, about 2 s virtual and 1 s real in all.
        for ( int i = 0; i < 20; i++ )
        {
            ScreenHarness.runServices( audioService );
            shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 100 ) );
            Thread.sleep( 50 );
        }

        View root = activity.getWindow().getDecorView();
        System.out.println( "== " + type.getSimpleName() + " ==" );
        printTexts( root );

        // The bitmap takes the decor view's laid-out size, set by the screen qualifiers; native
        // graphics mode makes the draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap( root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888 );
        root.draw( new Canvas( bitmap ) );
        File png = new File( "target", type.getSimpleName() + ".png" );
        try ( FileOutputStream out = new FileOutputStream( png ) )
        {
            bitmap.compress( Bitmap.CompressFormat.PNG, 100, out );
        }
        System.out.println( "picture: " + png.getAbsolutePath() );
        server.stop();
    }

    /**
     * Walks the tree depth first, printing each view's text before its children's.
     */
    private static void printTexts( View view )
    {
        // An invisible or gone view is skipped along with its whole subtree.
        if ( view.getVisibility() != View.VISIBLE )
            return;
        // Empty texts are left out of the output.
        if ( view instanceof TextView && ( (TextView)view ).getText().length() > 0 )
            System.out.println( ( (TextView)view ).getText() );
        if ( view instanceof ViewGroup )
            for ( int i = 0; i < ( (ViewGroup)view ).getChildCount(); i++ )
                printTexts( ( (ViewGroup)view ).getChildAt( i ) );
    }
}
