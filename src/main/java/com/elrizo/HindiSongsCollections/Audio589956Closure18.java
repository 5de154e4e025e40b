package com.elrizo.HindiSongsCollections;

final class Audio589956Closure18 implements Runnable {

    private final Audio589956 audio;
    private final AudioItem item;

    Audio589956Closure18(Audio589956 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void run() {

        audio.removeDialog(3);

        Audio589956.access$5300(audio);

        Audio589956.access$5500(audio);

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        Audio589956.access$5100(audio);

        audio.showingTrackInfo = true;

        audio.showDialog(2);
    }
}
