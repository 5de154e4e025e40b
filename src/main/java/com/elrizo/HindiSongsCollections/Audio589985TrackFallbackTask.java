/*
 * Shows the track-info dialog (id 2) using only what the AudioItem carries. It removes dialog 3,
 * clears the pending item and lookup task, takes title and description from the item, and blanks
 * artist, album, year and shoutcast.
 */
package com.elrizo.HindiSongsCollections;

final class Audio589985TrackFallbackTask implements Runnable
{
    final Audio589985 audio;
    final AudioItem item;
    
    Audio589985TrackFallbackTask(final Audio589985 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio589985.clearPendingTrackInfoItem(this.audio);
        Audio589985.clearTrackInfoTask(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio589985.resetTrackInfoScroll(this.audio);
        // Set before showDialog so that dialog 2 is built as the track-info view.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
