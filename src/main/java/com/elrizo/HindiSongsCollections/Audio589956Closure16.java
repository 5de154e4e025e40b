package com.elrizo.HindiSongsCollections;

final class Audio589956Closure16 implements RemoteTrackInfoTask.ResultListener {

    private final Audio589956 audio;
    private final AudioItem item;

    Audio589956Closure16(Audio589956 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo streamInfo) {
        Audio589956.access$3300(audio, item, streamInfo); 
    }

    @Override
    public final void onError(String html, int err) {
        // only these two error codes keep the page
        if (err == -3 ||
                err == -1) {
            audio.lastBadHtml = html;
        }
    } 
}
