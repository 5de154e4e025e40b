/*
 * Callback for a tag-reading task on one Audio589950 item. It removes dialog 3, clears the pending
 * item, fills the activity's track info fields, resets the scroll position, clears the task
 * reference and shows dialog 2.
 */
package com.elrizo.HindiSongsCollections;

final class Audio589950TrackInfoListener implements InfoCallback {
  final Audio589950 activity;
  final AudioItem item;

  Audio589950TrackInfoListener(Audio589950 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.activity.removeDialog(3);
    Audio589950.clearPendingTrackInfoItem(this.activity);
    this.activity.trackInfoTitle = item.title;

    // A null result still opens the dialog, with title and description taken from the item and
    // artist, album and year blank.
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
    this.activity.trackInfoDescription = item.description;
    Audio589950.resetTrackInfoScroll(this.activity);
    this.activity.showingTrackInfo = true;
    Audio589950.clearTrackInfoTask(this.activity);
    this.activity.showDialog(2);
  }
}
