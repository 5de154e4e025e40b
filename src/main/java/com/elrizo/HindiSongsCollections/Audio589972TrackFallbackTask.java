/*
 * Run as a Runnable: it removes dialog 3, clears the pending item and the task reference, blanks
 * artist, album, year and stream text, and copies the item's title and description. It then resets
 * the saved scroll offset, sets showingTrackInfo and shows dialog 2.
 */
package com.elrizo.HindiSongsCollections;

// Shows the track info dialog with only the item's own title and description
final class Audio589972TrackFallbackTask implements Runnable {

    final Audio589972 audio;
    final AudioItem item;

    Audio589972TrackFallbackTask(Audio589972 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio589972.clearPendingTrackInfoItem(audio);
        Audio589972.clearTrackInfoTask(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio589972.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
