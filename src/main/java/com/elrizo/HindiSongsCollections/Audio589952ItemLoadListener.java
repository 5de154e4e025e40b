/*
 * Receives the result of a RemoteTrackInfoTask for one Audio589952 item: stream info is passed
 * with the item to Audio589952.showStreamInfo, and the URL of certain failures is kept in the
 * activity's lastBadHtml.
 */
package com.elrizo.HindiSongsCollections;

final class Audio589952ItemLoadListener implements RemoteTrackInfoTask.ResultListener
{
    final Audio589952 audio;
    final AudioItem item;

    Audio589952ItemLoadListener(Audio589952 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo streaminfo)
    {
        Audio589952.showStreamInfo(audio, item, streaminfo);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // only the error codes -3 and -1 keep the URL
        if (errorCode != -3 && errorCode != -1)
        {
            return;
        } else
        {
            audio.lastBadHtml = url;
            return;
        }
    }
}
