package com.elrizo.HindiSongsCollections;

final class Audio589950Closure17 implements InfoCallback {
  final Audio589950 activity;
  final AudioItem item;

  Audio589950Closure17(Audio589950 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo) {
    this.activity.removeDialog(3);
    Audio589950.access$5300(this.activity);
    this.activity.trackInfoTitle = item.title;

    if (paramTrackInfo != null) {
      this.activity.trackInfoArtist = paramTrackInfo.artist;
      this.activity.trackInfoAlbum = paramTrackInfo.album;
      this.activity.trackInfoYear = paramTrackInfo.year;
    } else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = item.description;
    Audio589950.access$5100(this.activity);
    this.activity.showingTrackInfo = true;
    Audio589950.access$5500(this.activity);
    this.activity.showDialog(2);
  }
}
