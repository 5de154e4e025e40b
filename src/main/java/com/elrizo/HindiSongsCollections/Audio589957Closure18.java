package com.elrizo.HindiSongsCollections;

final class Audio589957Closure18 implements Runnable {
    final Audio589957 owner;
    final AudioItem item;

    Audio589957Closure18(Audio589957 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        Audio589957.access$5300(owner);
        Audio589957.access$5500(owner);


        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;

        Audio589957.access$5100(owner);

        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
