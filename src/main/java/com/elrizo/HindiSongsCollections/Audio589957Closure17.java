package com.elrizo.HindiSongsCollections;

final class Audio589957Closure17 implements InfoCallback {
    final Audio589957 owner;
    final AudioItem item;

    Audio589957Closure17(Audio589957 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);

        Audio589957.access$5300(owner);

        owner.trackInfoTitle = this.item.title;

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

        Audio589957.access$5100(owner);

        owner.showingTrackInfo = true;

        Audio589957.access$5500(owner);

        owner.showDialog(2);
    }
}
