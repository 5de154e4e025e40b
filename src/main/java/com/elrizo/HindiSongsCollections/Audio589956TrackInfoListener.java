/*
 * Callback for a tag-reading task on one Audio589956 item. It removes dialog 3, clears the pending
 * item, copies the title, description and any tags into the activity, resets the scroll, clears
 * the task and shows dialog 2.
 */
package com.elrizo.HindiSongsCollections;

final class Audio589956TrackInfoListener implements InfoCallback {

    private final Audio589956 audio;
    private final AudioItem item;

    Audio589956TrackInfoListener(Audio589956 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        
        audio.removeDialog(3);

        Audio589956.clearPendingTrackInfoItem(audio);

        audio.trackInfoTitle = item.title;

        // A null TrackInfo leaves artist, album and year empty; title and description still come
        // from the item.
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

        Audio589956.resetTrackInfoScroll(audio);

        audio.showingTrackInfo = true;
        
        Audio589956.clearTrackInfoTask(audio);
        
        audio.showDialog(2);
    }
}
