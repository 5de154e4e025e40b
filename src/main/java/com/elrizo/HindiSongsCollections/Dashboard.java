/*
 * Start page whose list rows come from the dashboard_titles string array; a tap uses the same
 * position to pick a class name from dashboard_classes and opens that page by name.
 */
package com.elrizo.HindiSongsCollections;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

//
// Start page: lists the audio pages by title and opens the one tapped.
//
public class Dashboard extends AndromoActivity implements AdapterView.OnItemClickListener
{
    @Override
    protected void setContentView()
    {
        setContentView( R.layout.dashboard );
    }

    @Override
    public void onCreate( Bundle bundle )
    {
        super.onCreate( bundle );

        ListView list = findViewById( R.id.dashboard_list );
        list.setAdapter( new ArrayAdapter<String>( this, android.R.layout.simple_list_item_1, getResources().getStringArray( R.array.dashboard_titles ) ) );
        list.setOnItemClickListener( this );
    }

    @Override
    public void onItemClick( AdapterView<?> parent, View view, int position, long id )
    {
        // The two arrays are matched by index, so they must list the pages in the same order and
        // have the same length.
        startActivity( new Intent().setClassName( this, getResources().getStringArray( R.array.dashboard_classes )[position] ) );
    }
}
