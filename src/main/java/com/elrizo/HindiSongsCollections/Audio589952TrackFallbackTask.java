/*
 * Runnable that opens dialog 2 of an Audio589952 using only the item's title and description,
 * after removing dialog 3 and clearing the pending item and task.
 */
package com.elrizo.HindiSongsCollections;

final class Audio589952TrackFallbackTask implements Runnable
{
    final Audio589952 audio;
    final AudioItem item;

    Audio589952TrackFallbackTask(Audio589952 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio589952.clearPendingTrackInfoItem(audio);
        Audio589952.clearTrackInfoTask(audio);
        audio.trackInfoTitle = item.title;
        // The tag fields and stream status are emptied so that the dialog shows none of an earlier
        // track's values.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio589952.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
