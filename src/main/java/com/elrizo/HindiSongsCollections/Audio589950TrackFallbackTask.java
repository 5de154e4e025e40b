/*
 * Runnable that shows the track info from the item alone: it removes dialog 3, clears the pending
 * item and task, writes title and description, resets the scroll and shows dialog 2.
 */
package com.elrizo.HindiSongsCollections;

final class Audio589950TrackFallbackTask implements Runnable {
  final Audio589950 activity;
  final AudioItem item;

  Audio589950TrackFallbackTask(Audio589950 activity, AudioItem audioItem) {
    this.activity = activity;
    item = audioItem;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Audio589950.clearPendingTrackInfoItem(this.activity);
    Audio589950.clearTrackInfoTask(this.activity);
    this.activity.trackInfoTitle = item.title;
    // Artist, album, year and stream status are blanked so that nothing from an earlier track
    // shows up in the dialog.
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = item.description;
    Audio589950.resetTrackInfoScroll(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
