package com.elrizo.HindiSongsCollections;

final class Audio589952Closure18 implements Runnable
{
    final Audio589952 audio;
    final AudioItem item;

    Audio589952Closure18(Audio589952 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio589952.access$5300(audio);
        Audio589952.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio589952.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
