/*
 * Callback for a tag-reading task on one Audio589957 item. It removes dialog 3, clears the pending
 * item, fills the activity's track info fields, resets the scroll, clears the task and shows
 * dialog 2.
 */
package com.elrizo.HindiSongsCollections;

final class Audio589957TrackInfoListener implements InfoCallback {
    final Audio589957 owner;
    final AudioItem item;

    Audio589957TrackInfoListener(Audio589957 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);

        Audio589957.clearPendingTrackInfoItem(owner);

        owner.trackInfoTitle = this.item.title;

        // With no TrackInfo, artist, album and year become empty strings and the dialog shows only
        // the item's title and description.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;

        Audio589957.resetTrackInfoScroll(owner);

        owner.showingTrackInfo = true;

        Audio589957.clearTrackInfoTask(owner);

        owner.showDialog(2);
    }
}
