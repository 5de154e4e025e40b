package com.elrizo.HindiSongsCollections;

final class Audio589958Closure16
    implements RemoteTrackInfoTask.ResultListener
{

    @Override
    public final void onResult(StreamInfo streamInfo)
    {
        Audio589958.access$3300(owner, item, streamInfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        if(i == -3 || i == -1)
            owner.lastHtml = s;
    }

    Audio589958Closure16(Audio589958 audio589958_1, AudioItem audioitem)
    {
        owner = audio589958_1;
        item = audioitem;
    }

    final Audio589958 owner;
    final AudioItem item;
}
