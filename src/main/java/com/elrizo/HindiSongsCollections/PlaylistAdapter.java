/*
 * Binds a Playlist to RecyclerView rows inflated from a layout the caller chooses. Click and
 * context-menu listeners are attached once per ViewHolder in onCreateViewHolder and look up the
 * row's current adapter position when the event fires, so recycled or shifted rows still report
 * the right index. onBindViewHolder fills the title and description, and only for the playlist's
 * current index shows a play or pause icon taken from playlist.playbackState. setPlaylist swaps
 * the data and redraws every row.
 */
package com.elrizo.HindiSongsCollections;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

//
// Adapter of the track list: one row per playlist item; a tap plays it, a long press opens the screen's context menu.
//
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
    public interface ItemClickListener
    {
        void onItemClick( int position );
    }

    public interface ContextMenuListener
    {
        void onCreateContextMenu( ContextMenu menu, int position );
    }

    static class ViewHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView description;
        final ImageView status;

        ViewHolder( View itemView )
        {
            super( itemView );
            title = (TextView)itemView.findViewById( R.id.row_title );
            description = (TextView)itemView.findViewById( R.id.row_description );
            status = (ImageView)itemView.findViewById( R.id.row_status );
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutId;
    /**
     * May be null; the adapter then reports zero rows.
     */
    private Playlist playlist;

    public PlaylistAdapter( Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayoutId )
    {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    // the AudioItem at position, or null
    public Object getItem( int position )
    {
        return playlist != null ? playlist.getItem( position ) : null;
    }

    public void setPlaylist( Playlist playlist )
    {
        this.playlist = playlist;
        // A full refresh, since the new list may differ in size and current index.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder( ViewGroup parent, int viewType )
    {
        View view = LayoutInflater.from( context ).inflate( rowLayoutId, parent, false );
        final ViewHolder holder = new ViewHolder( view );
        view.setOnClickListener( v ->
        {
            // getAdapterPosition returns -1 while the row is being removed or before layout
            // settles, hence the check.
            int position = holder.getAdapterPosition();
            if ( position >= 0 )
                clickListener.onItemClick( position );
        } );
        // also makes the row long-clickable
        view.setOnCreateContextMenuListener( ( menu, v, menuInfo ) ->
        {
            int position = holder.getAdapterPosition();
            if ( position >= 0 )
                menuListener.onCreateContextMenu( menu, position );
        } );
        return holder;
    }

    @Override
    public void onBindViewHolder( ViewHolder holder, int position )
    {
        // Only called for positions below getItemCount, which is non-zero only while a playlist is
        // set.
        AudioItem item = playlist.getItem( position );
        if ( item == null )
            return;

        // Falls back to the uri when the title is empty, so the row never shows a blank title.
        holder.title.setText( TextUtils.isEmpty( item.title ) ? item.uri : item.title );
        holder.description.setText( item.description );
        holder.description.setVisibility( TextUtils.isEmpty( item.description ) ? View.GONE : View.VISIBLE );

        // the current track is highlighted and shows the player state
        boolean isCurrent = position == playlist.getCurrentIndex();
        // Setting activated lets the row's background selector draw the highlight.
        holder.itemView.setActivated( isCurrent );
        // 0 means no icon: Preparing shows play like Playing, while other states and non-current
        // rows hide the icon.
        int icon = 0;
        if ( isCurrent )
        {
            AudioService.PlaybackState state = playlist.playbackState;
            if ( state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing )
                icon = android.R.drawable.ic_media_play;
            else if ( state == AudioService.PlaybackState.Paused )
                icon = android.R.drawable.ic_media_pause;
        }
        if ( icon != 0 )
        {
            holder.status.setImageResource( icon );
            holder.status.setVisibility( View.VISIBLE );
        }
        else
        {
            // GONE has to be set explicitly, because a recycled holder may still show the icon
            // from an earlier position.
            holder.status.setVisibility( View.GONE );
        }
    }
}
