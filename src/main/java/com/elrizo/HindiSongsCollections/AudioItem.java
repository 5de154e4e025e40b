/*
 * Immutable description of one playlist track, passed between components as a Parcelable. The
 * parcel carries seven strings in a fixed order, with the type written as its enum name, and
 * CREATOR reads them back in that same order. Track identity for playback goes through
 * isSameTrack, which compares only uri, while equals and hashCode compare every field.
 */
package com.elrizo.HindiSongsCollections;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

//
// One track of a playlist: where it is (asset file name or URL), its texts and its type.
//
public final class AudioItem implements Parcelable
{
    public static enum TrackType
    {
        ASSET, REMOTE_FILE, LIVE_STREAM, REMOTE_PLAYLIST;

        public boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel( Parcel in )
        {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            // valueOf throws on an unknown name, so the writer and reader must share the same enum
            // constants.
            TrackType type = TrackType.valueOf( in.readString() );
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            return new AudioItem( uri, title, description, type, artist, album, year );
        }

        @Override
        public AudioItem[] newArray( int size )
        {
            return new AudioItem[size];
        }
    };

    // the "no current track" item
    private static final AudioItem EMPTY = new AudioItem( "", "", "", TrackType.REMOTE_FILE, "", "", "" );

    // asset file name (relative to the playlist's folder) or URL
    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final TrackType type;

    AudioItem( String uri, String title, String description, TrackType type, String artist, String album, String year )
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    public static AudioItem empty()
    {
        return EMPTY;
    }

    // true if a is the same track as b
    public static boolean isSameItem( AudioItem a, AudioItem b )
    {
        // A null a is never the same; a null b is handled inside isSameTrack.
        return a != null && a.isSameTrack( b );
    }

    public boolean isAsset()
    {
        return type == TrackType.ASSET;
    }

    // a network file that can be downloaded
    public boolean isCacheable()
    {
        // Only http and https URLs qualify; since only ASSET is excluded, a LIVE_STREAM or
        // REMOTE_PLAYLIST with such a URL also returns true.
        return !isAsset() && ( uri.startsWith( "http://" ) || uri.startsWith( "https://" ) );
    }

    // a network address to put in the share text
    public boolean hasShareableUri()
    {
        return !isAsset() && !uri.isEmpty();
    }

    // same location (an item without one matches nothing)
    public boolean isSameTrack( AudioItem other )
    {
        // An empty uri never matches, so two empty() items are not the same track even though they
        // are equal().
        return other != null && !uri.isEmpty() && uri.equals( other.uri );
    }

    @Override
    public boolean equals( Object other )
    {
        if ( other == this )
            return true;
        if ( !( other instanceof AudioItem ) )
            return false;

        AudioItem item = (AudioItem)other;
        // Objects.equals accepts null strings read from a parcel; type is compared by identity,
        // since enum constants are singletons.
        return Objects.equals( uri, item.uri ) && Objects.equals( title, item.title ) && Objects.equals( description, item.description )
                && type == item.type && Objects.equals( artist, item.artist ) && Objects.equals( album, item.album ) && Objects.equals( year, item.year );
    }

    @Override
    public int hashCode()
    {
        return Objects.hash( uri, title, description, type, artist, album, year );
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel out, int flags )
    {
        out.writeString( uri );
        out.writeString( title );
        out.writeString( description );
        // Written by name to match valueOf in CREATOR; the order of these writes must match the
        // reads there.
        out.writeString( type.name() );
        out.writeString( artist );
        out.writeString( album );
        out.writeString( year );
    }
}
