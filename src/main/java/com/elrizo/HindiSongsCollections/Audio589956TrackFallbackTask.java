/*
 * Runnable that falls back to the item's own title and description for dialog 2 of an Audio589956,
 * after removing dialog 3 and clearing the pending item and task.
 */
package com.elrizo.HindiSongsCollections;

final class Audio589956TrackFallbackTask implements Runnable {

    private final Audio589956 audio;
    private final AudioItem item;

    Audio589956TrackFallbackTask(Audio589956 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void run() {

        audio.removeDialog(3);

        Audio589956.clearPendingTrackInfoItem(audio);

        Audio589956.clearTrackInfoTask(audio);

        audio.trackInfoTitle = item.title;
        // The remaining fields are emptied so that no tag or stream status from an earlier track
        // appears in the dialog.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        Audio589956.resetTrackInfoScroll(audio);

        audio.showingTrackInfo = true;

        audio.showDialog(2);
    }
}
