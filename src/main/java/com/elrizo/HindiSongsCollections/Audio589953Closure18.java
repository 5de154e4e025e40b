package com.elrizo.HindiSongsCollections;

final class Audio589953Closure18 implements Runnable {
    final Audio589953 activity;
    final AudioItem item;

    Audio589953Closure18(Audio589953 audio589953, AudioItem audioItem) {
        this.activity = audio589953;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio589953.access$5300(this.activity);
        Audio589953.access$5500(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio589953.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
