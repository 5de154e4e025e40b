package com.elrizo.HindiSongsCollections;

final class Audio589950Closure17 implements InfoCallback {
  final Audio589950 activity;
  final AudioItem item;

  Audio589950Closure17(Audio589950 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onInfo(TrackInfo paramTrackInfo) {
    this.activity.removeDialog(3);
    Audio589950.access$5300(this.activity);
    this.activity.infoTitle = item.title;

    if (paramTrackInfo != null) {
      this.activity.infoArtist = paramTrackInfo.artist;
      this.activity.infoAlbum = paramTrackInfo.album;
      this.activity.infoYear = paramTrackInfo.year;
    } else {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoYear = "";
    }
    this.activity.infoComment = "";
    this.activity.infoPath = item.path;
    Audio589950.access$5100(this.activity);
    this.activity.infoDialogShown = true;
    Audio589950.access$5500(this.activity);
    this.activity.showDialog(2);
  }
}
