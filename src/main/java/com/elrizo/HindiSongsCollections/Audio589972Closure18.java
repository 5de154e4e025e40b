package com.elrizo.HindiSongsCollections;

// Shows the track info dialog with only the item's own title and description
final class Audio589972Closure18 implements Runnable {

    final Audio589972 audio;
    final AudioItem item;

    Audio589972Closure18(Audio589972 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio589972.access$5300(audio);
        Audio589972.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio589972.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
