/*
 * Starts SetRingtoneService directly with the extras the screens put in its intent, and records
 * the local broadcasts it sends back. Each report is stored as its action with the shared prefix
 * removed. One test checks that an asset track ends up as a MediaStore row in Ringtones/ with
 * identical bytes. The other checks that a remote track with no server running yields only an
 * error and leaves the alarm sound unset.
 */
package com.elrizo.HindiSongsCollections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// SetRingtoneService sent the intent the screens send from their context menu.
@RunWith( RobolectricTestRunner.class )
public class SetRingtoneServiceTest
{
    /**
     * Every extra key and broadcast action the service uses starts with this prefix.
     */
    private static final String PREFIX = "com.elrizo.HindiSongsCollections.SetRingtoneService.";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> reports = new ArrayList<>();
    private Playlist playlist;

    @Before
    public void listen()
    {
        IntentFilter filter = new IntentFilter( PREFIX + "RINGTONE_SET" );
        filter.addAction( PREFIX + "ERROR" );
        // An intent that carries the default category matches only if the filter lists it; an
        // intent with no category matches either way.
        filter.addCategory( Intent.CATEGORY_DEFAULT );
        LocalBroadcastManager.getInstance( context ).registerReceiver( new BroadcastReceiver()
        {
            @Override
            public void onReceive( Context c, Intent intent )
            {
                // Stripping the prefix lets a test compare the whole sequence at once, e.g.
                // "[RINGTONE_SET]".
                reports.add( intent.getAction().substring( PREFIX.length() ) );
            }
        }, filter );
        // The playlist comes from the same resource arrays as screen Audio589946, so item 0 is
        // track1.mp3 and item 2 is the remote track.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( context );
        builder.name = "Audio589946/playlist_0";
        playlist = builder.fromResources( context, R.array.Audio589946_track_files, R.array.Audio589946_track_titles,
                                          R.array.Audio589946_track_descriptions, R.array.Audio589946_track_types ).build();
    }

    private void set( AudioItem item, int type )
    {
        Intent intent = new Intent( context, SetRingtoneService.class )
            .putExtra( PREFIX + "AUDIO_ITEM", item )
            .putExtra( PREFIX + "AUDIO_FOLDER", playlist.folder )
            .putExtra( PREFIX + "RINGTONE_TYPE", type );
        // Calls onHandleIntent on the test thread instead of through the service's worker, so the
        // copy finishes before the next line.
        Robolectric.buildIntentService( SetRingtoneService.class, intent ).create().get().onHandleIntent( intent );
        // Local broadcasts are delivered through a main-looper handler, so reports stays empty
        // until the looper is idled.
        shadowOf( Looper.getMainLooper() ).idle();
    }

    @Test
    public void anAssetTrackIsCopiedToTheRingtonesAndBecomesTheRingtone() throws Exception
    {
        set( playlist.getItem( 0 ), RingtoneManager.TYPE_RINGTONE );
        // Exactly one report is expected; an extra ERROR next to RINGTONE_SET would fail.
        assertEquals( "[RINGTONE_SET]", reports.toString() );

        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri( context, RingtoneManager.TYPE_RINGTONE );
        // The default ringtone URI is queried as a MediaStore row, which checks the folder and the
        // file name the copy was stored under.
        try ( Cursor row = context.getContentResolver().query( ringtone, new String[] { MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME }, null, null, null ) )
        {
            row.moveToFirst();
            assertEquals( "Ringtones/", row.getString( 0 ) );
            assertEquals( "track1.mp3", row.getString( 1 ) );
        }
        try ( InputStream copy = context.getContentResolver().openInputStream( ringtone );
              InputStream asset = context.getAssets().open( "Audio589946/playlist_0/track1.mp3" ) )
        {
            // The copied content must match the asset byte for byte.
            assertArrayEquals( asset.readAllBytes(), copy.readAllBytes() );
        }
    }

    @Test
    public void aTrackThatCannotBeCopiedIsReportedAndNothingIsSet()
    {
        // track 3 is on the stub track server, which is not running
        set( playlist.getItem( 2 ), RingtoneManager.TYPE_ALARM );
        assertEquals( "[ERROR]", reports.toString() );
        // After the error, the alarm default must still be unset rather than pointing at a partial
        // copy.
        assertNull( RingtoneManager.getActualDefaultRingtoneUri( context, RingtoneManager.TYPE_ALARM ) );
    }
}
