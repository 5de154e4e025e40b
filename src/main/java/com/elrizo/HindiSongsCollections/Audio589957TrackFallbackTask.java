/*
 * Runnable that shows dialog 2 of an Audio589957 using only the item's title and description,
 * after dialog 3 is removed and the pending item and task are cleared.
 */
package com.elrizo.HindiSongsCollections;

final class Audio589957TrackFallbackTask implements Runnable {
    final Audio589957 owner;
    final AudioItem item;

    Audio589957TrackFallbackTask(Audio589957 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        Audio589957.clearPendingTrackInfoItem(owner);
        Audio589957.clearTrackInfoTask(owner);


        owner.trackInfoTitle = this.item.title;
        // The tag fields and stream status are blanked rather than left from a previous track.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;

        Audio589957.resetTrackInfoScroll(owner);

        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
