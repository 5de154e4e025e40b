/*
 * It removes dialog 3 and clears the pending item, takes title and description from the item and
 * artist, album and year from the fetched info, or empty strings when that is null. It then resets
 * scroll and marks the dialog as showing. The task reference is cleared only after the fields are
 * set, right before dialog 2 is shown.
 */
package com.elrizo.HindiSongsCollections;

// Shows the track info dialog once the track info has been fetched
final class Audio589972TrackInfoListener implements InfoCallback {

    final Audio589972 audio;
    final AudioItem item;

    Audio589972TrackInfoListener(Audio589972 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio589972.clearPendingTrackInfoItem(audio);
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio589972.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        Audio589972.clearTrackInfoTask(audio);
        audio.showDialog(2);
    }
}
