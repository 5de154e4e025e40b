/*
 * Callback for a tag-reading task on one Audio589952 item. It removes dialog 3, writes the item
 * title and description plus any tags into the activity, resets the scroll position, clears the
 * task and shows dialog 2.
 */
package com.elrizo.HindiSongsCollections;

final class Audio589952TrackInfoListener implements InfoCallback
{
    final Audio589952 audio;
    final AudioItem item;

    Audio589952TrackInfoListener(Audio589952 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        Audio589952.clearPendingTrackInfoItem(audio);
        audio.trackInfoTitle = item.title;
        // Without a result the tags become empty strings, so the dialog still appears with the
        // item's own title and description.
        if (trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio589952.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        Audio589952.clearTrackInfoTask(audio);
        audio.showDialog(2);
    }
}
