/*
 * Results go to Audio589972.showStreamInfo together with the stored activity and item. On error
 * codes -3 or -1 the URL is recorded in audio.lastBadHtml, and any other code is ignored.
 */
package com.elrizo.HindiSongsCollections;

// Receives the result of a remote track info lookup
final class Audio589972ItemLoadListener implements RemoteTrackInfoTask.ResultListener {

    final Audio589972 audio;
    final AudioItem item;

    Audio589972ItemLoadListener(Audio589972 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo streamInfo) {
        Audio589972.showStreamInfo(audio, item, streamInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            audio.lastBadHtml = url;
        }
    }
}
