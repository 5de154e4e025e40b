package com.elrizo.HindiSongsCollections;

final class Audio589952Closure17 implements InfoCallback
{
    final Audio589952 audio;
    final AudioItem item;

    Audio589952Closure17(Audio589952 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        Audio589952.access$5300(audio);
        audio.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio589952.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio589952.access$5500(audio);
        audio.showDialog(2);
    }
}
