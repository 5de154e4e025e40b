package com.elrizo.HindiSongsCollections;

final class Audio589958Closure17
    implements InfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Audio589958.access$5300(owner);
        owner.trackTitle = item.title;
        if(trackinfo != null)
        {
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
            owner.trackYear = trackinfo.year;
        } else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio589958.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio589958.access$5500(owner);
        owner.showDialog(2);
    }

    Audio589958Closure17(Audio589958 audio589958_1, AudioItem audioitem)
    {
        owner = audio589958_1;
        item = audioitem;
    }

    final Audio589958 owner;
    final AudioItem item;
}
