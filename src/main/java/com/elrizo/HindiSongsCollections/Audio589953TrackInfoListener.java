/*
 * Callback for a tag-reading task on one Audio589953 item. It removes dialog 3, clears the pending
 * item, fills the activity's track info fields, resets the scroll, clears the task reference and
 * shows dialog 2.
 */
package com.elrizo.HindiSongsCollections;

final class Audio589953TrackInfoListener implements InfoCallback {
    final Audio589953 activity;
    final AudioItem item;

    Audio589953TrackInfoListener(Audio589953 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio589953.clearPendingTrackInfoItem(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // When the task delivered no tags, artist, album and year are blanked, but the dialog
        // still opens with the item's title and description.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio589953.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        Audio589953.clearTrackInfoTask(this.activity);
        this.activity.showDialog(2);
    }
}
