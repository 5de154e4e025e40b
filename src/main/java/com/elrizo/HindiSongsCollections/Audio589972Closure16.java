package com.elrizo.HindiSongsCollections;

// Receives the result of a remote track info lookup
final class Audio589972Closure16 implements RemoteTrackInfoTask.ResultListener {

    final Audio589972 audio;
    final AudioItem item;

    Audio589972Closure16(Audio589972 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo trackInfo) {
        Audio589972.access$3300(audio, item, trackInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            audio.lastBadHtml = html;
        }
    }
}
