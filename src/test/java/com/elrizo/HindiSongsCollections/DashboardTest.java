/*
 * Opens Dashboard and checks that its list holds one entry per suffix in SCREENS, in that order,
 * each labelled "Audio 5899" plus the suffix. Each tap must start the activity class named by the
 * package, "Audio5899" and the same suffix.
 */
package com.elrizo.HindiSongsCollections;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class DashboardTest
{
    /**
     * Holds the trailing digits shared by each screen's label and class name; the list's item
     * count must equal this array's length.
     */
    private static final String[] SCREENS = { "46", "48", "49", "50", "52", "53", "56", "57", "58", "72", "79", "85" };

    @Test
    public void listsTheTwelveScreensAndATapOpensOne()
    {
        Dashboard dashboard = Robolectric.buildActivity( Dashboard.class ).setup().get();
        ListView list = dashboard.findViewById( R.id.dashboard_list );

        assertEquals( SCREENS.length, list.getAdapter().getCount() );
        for ( int i = 0; i < SCREENS.length; i++ )
        {
            assertEquals( "Audio 5899" + SCREENS[i], list.getAdapter().getItem( i ) );
            // Tapping position i with id i goes through the list's item click listener, and the
            // shadow records the intent it starts.
            list.performItemClick( null, i, i );
            Intent started = shadowOf( dashboard ).getNextStartedActivity();
            assertEquals( "com.elrizo.HindiSongsCollections.Audio5899" + SCREENS[i], started.getComponent().getClassName() );
        }
    }
}
