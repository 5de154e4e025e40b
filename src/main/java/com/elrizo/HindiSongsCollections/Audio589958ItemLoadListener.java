/*
 * Handles a remote lookup for one item: results go to Audio589958.showStreamInfo with owner and
 * item; error codes -3 and -1 store the URL in owner.lastHtml, and other codes are ignored.
 */
package com.elrizo.HindiSongsCollections;

final class Audio589958ItemLoadListener
    implements RemoteTrackInfoTask.ResultListener
{

    @Override
    public final void onResult(StreamInfo streamInfo)
    {
        Audio589958.showStreamInfo(owner, item, streamInfo);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        if(errorCode == -3 || errorCode == -1)
            owner.lastHtml = url;
    }

    Audio589958ItemLoadListener(Audio589958 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    final Audio589958 owner;
    final AudioItem item;
}
