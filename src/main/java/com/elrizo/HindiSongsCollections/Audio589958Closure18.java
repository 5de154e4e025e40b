package com.elrizo.HindiSongsCollections;

final class Audio589958Closure18
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio589958.access$5300(owner);
        Audio589958.access$5500(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio589958.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio589958Closure18(Audio589958 audio589958_1, AudioItem audioitem)
    {
        owner = audio589958_1;
        item = audioitem;
    }

    final Audio589958 owner;
    final AudioItem item;
}
