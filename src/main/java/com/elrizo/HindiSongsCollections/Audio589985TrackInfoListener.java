/*
 * Turns the result of a track-info lookup for one AudioItem into the Audio589985 track-info
 * dialog. It removes dialog 3 and takes title and description from the item, with artist, album
 * and year from the result. It then resets scrolling, clears the pending item and task, and shows
 * dialog 2.
 */
package com.elrizo.HindiSongsCollections;

final class Audio589985TrackInfoListener implements InfoCallback
{
    final Audio589985 audio;
    final AudioItem item;
    
    Audio589985TrackInfoListener(final Audio589985 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio589985.clearPendingTrackInfoItem(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with the three lookup fields left blank.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio589985.resetTrackInfoScroll(this.audio);
        this.audio.showingTrackInfo = true;
        Audio589985.clearTrackInfoTask(this.audio);
        this.audio.showDialog(2);
    }
}
