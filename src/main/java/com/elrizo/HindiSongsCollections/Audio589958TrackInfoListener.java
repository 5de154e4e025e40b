/*
 * Shows fetched tag info for one item: it removes dialog 3, clears the pending item, takes title
 * and description from the item and artist, album and year from the result, clears stream text and
 * task, then shows dialog 2.
 */
package com.elrizo.HindiSongsCollections;

final class Audio589958TrackInfoListener
    implements InfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Audio589958.clearPendingTrackInfoItem(owner);
        owner.trackTitle = item.title;
        // A null result still opens the dialog, with artist, album and year empty rather than left
        // from an earlier track.
        if(trackinfo != null)
        {
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
            owner.trackYear = trackinfo.year;
        } else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio589958.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        Audio589958.clearTrackInfoTask(owner);
        owner.showDialog(2);
    }

    Audio589958TrackInfoListener(Audio589958 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    final Audio589958 owner;
    final AudioItem item;
}
