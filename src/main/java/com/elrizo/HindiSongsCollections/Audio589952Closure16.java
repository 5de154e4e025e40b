package com.elrizo.HindiSongsCollections;

final class Audio589952Closure16 implements RemoteTrackInfoTask.ResultListener
{
    final Audio589952 audio;
    final AudioItem item;

    Audio589952Closure16(Audio589952 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo streaminfo)
    {
        Audio589952.access$3300(audio, item, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // only the error codes -3 and -1 keep the received page
        if (i != -3 && i != -1)
        {
            return;
        } else
        {
            audio.lastBadHtml = s;
            return;
        }
    }
}
