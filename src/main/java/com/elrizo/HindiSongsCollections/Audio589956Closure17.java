package com.elrizo.HindiSongsCollections;

final class Audio589956Closure17 implements InfoCallback {

    private final Audio589956 audio;
    private final AudioItem item;

    Audio589956Closure17(Audio589956 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        
        audio.removeDialog(3);

        Audio589956.access$5300(audio);

        audio.trackInfoTitle = item.title;

        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";

        audio.trackInfoDescription = item.description;

        Audio589956.access$5100(audio);

        audio.showingTrackInfo = true;
        
        Audio589956.access$5500(audio);
        
        audio.showDialog(2);
    }
}
