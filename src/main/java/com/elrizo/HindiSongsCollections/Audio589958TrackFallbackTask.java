/*
 * Runnable that removes dialog 3, clears the owner's pending item and task, and fills the track
 * fields from the item alone, with artist, album, year and stream text empty. It then resets the
 * scroll, marks the info as showing and shows dialog 2.
 */
package com.elrizo.HindiSongsCollections;

final class Audio589958TrackFallbackTask
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio589958.clearPendingTrackInfoItem(owner);
        Audio589958.clearTrackInfoTask(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio589958.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio589958TrackFallbackTask(Audio589958 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    final Audio589958 owner;
    final AudioItem item;
}
