/*
 * Runnable that shows dialog 2 of an Audio589953 with the item's own title and description once
 * dialog 3 is removed and the pending item and task are cleared.
 */
package com.elrizo.HindiSongsCollections;

final class Audio589953TrackFallbackTask implements Runnable {
    final Audio589953 activity;
    final AudioItem item;

    Audio589953TrackFallbackTask(Audio589953 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio589953.clearPendingTrackInfoItem(this.activity);
        Audio589953.clearTrackInfoTask(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // Artist, album, year and stream status are set to empty strings rather than kept from a
        // previous track, and the scroll position is reset so the dialog opens at the top.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio589953.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
