package com.elrizo.HindiSongsCollections;

final class Audio589950Closure18 implements Runnable {
  final Audio589950 activity;
  final AudioItem item;

  Audio589950Closure18(Audio589950 activity, AudioItem audioItem) {
    this.activity = activity;
    item = audioItem;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Audio589950.access$5300(this.activity);
    Audio589950.access$5500(this.activity);
    this.activity.trackInfoTitle = item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = item.description;
    Audio589950.access$5100(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
