/*
 * Base activity for the app's pages. onCreate first has the subclass inflate its layout through
 * setContentView(). It then installs the toolbar as the action bar when the layout has one, and
 * shows the Up arrow only if isParentReachable() is true. An Up press is resolved by findParent,
 * which walks getParentClassNamesArray() in order and takes the first name that loads as an
 * Activity class. The other hooks return fixed defaults for subclasses to override.
 */
package com.elrizo.HindiSongsCollections;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

//
// Base of every page: sets the content view and the toolbar, and takes Up to the parent page.
//
public abstract class AndromoActivity extends Activity
{
    //
    // Tells whether one of the parent pages of an activity can be opened (the answer is kept).
    //
    public static class ReachabilityHelper
    {
        /**
         * Null until the first isReachable call, then holds that first lookup's result for every
         * later call.
         */
        private Boolean reachable;

        public ReachabilityHelper()
        {
        }

        public boolean isReachable( AndromoActivity activity, String themeName )
        {
            if ( reachable == null )
                reachable = findParent( activity ) != null;
            return reachable;
        }
    }

    @Override
    protected void onCreate( Bundle bundle )
    {
        super.onCreate( bundle );
        // Must run before findViewById below, since the toolbar lives in the layout the subclass
        // inflates here.
        setContentView();

        if ( isToolbarEnabled() )
        {
            Toolbar toolbar = (Toolbar)findViewById( R.id.toolbar );
            // A layout without R.id.toolbar keeps whatever action bar the window theme provides,
            // which may be null.
            if ( toolbar != null )
                setActionBar( toolbar );
            ActionBar actionBar = getActionBar();
            if ( actionBar != null )
                actionBar.setDisplayHomeAsUpEnabled( isParentReachable() );
        }
    }

    protected abstract void setContentView();

    protected void setToolbarTitle( int resId )
    {
        setTitle( resId );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        Class<?> parent = findParent( this );
        if ( item.getItemId() == android.R.id.home && parent != null )
        {
            // CLEAR_TOP with SINGLE_TOP reuses an existing parent instance in the task and drops
            // the pages above it instead of stacking a new parent; finish() then closes this page
            // as well.
            startActivity( new Intent( this, parent ).addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP ) );
            finish();
            return true;
        }
        return super.onOptionsItemSelected( item );
    }

    // the first parent page that can be loaded, or null
    private static Class<?> findParent( AndromoActivity activity )
    {
        // With the default empty array the loop runs zero times and null is returned, so Up falls
        // through to the superclass.
        for ( String name : activity.getParentClassNamesArray() )
        {
            try
            {
                Class<?> parent = Class.forName( name );
                // A name that loads but is not an Activity subclass is skipped, like a missing
                // one.
                if ( Activity.class.isAssignableFrom( parent ) )
                    return parent;
            }
            catch ( ClassNotFoundException e )
            {
                // try the next one
            }
        }
        return null;
    }

    protected void onToolbarSwatchReady( int color, int textColor )
    {
    }

    public boolean onCreateOptionsMenu( MenuInflater inflater, Menu menu, boolean flag )
    {
        return super.onCreateOptionsMenu( menu );
    }

    public void onDelayedAdLoad()
    {
    }

    public Object onRetainCustomNonConfigurationInstance()
    {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // Routes the platform's retain callback through the overridable hook; the default returns
        // null, so nothing is carried across a configuration change.
        return onRetainCustomNonConfigurationInstance();
    }

    protected boolean isParentReachable()
    {
        return false;
    }

    public String[] getParentClassNamesArray()
    {
        return new String[0];
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    protected String getActivityTitleForAnalytics()
    {
        return String.valueOf( getTitle() );
    }

    protected String getActivityTypeForAnalytics()
    {
        return getClass().getSimpleName();
    }
}
