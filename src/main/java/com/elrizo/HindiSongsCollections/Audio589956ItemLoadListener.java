/*
 * Receives the result of a RemoteTrackInfoTask for one Audio589956 item: stream info goes with the
 * item to Audio589956.showStreamInfo, and the URL of a failure is kept in lastBadHtml for some
 * codes only.
 */
package com.elrizo.HindiSongsCollections;

final class Audio589956ItemLoadListener implements RemoteTrackInfoTask.ResultListener {

    private final Audio589956 audio;
    private final AudioItem item;

    Audio589956ItemLoadListener(Audio589956 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo streamInfo) {
        Audio589956.showStreamInfo(audio, item, streamInfo); 
    }

    @Override
    public final void onError(String url, int err) {
        // only these two error codes keep the URL
        if (err == -3 ||
                err == -1) {
            audio.lastBadHtml = url;
        }
    } 
}
