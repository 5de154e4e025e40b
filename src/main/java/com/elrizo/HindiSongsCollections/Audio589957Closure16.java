package com.elrizo.HindiSongsCollections;

final class Audio589957Closure16 implements RemoteTrackInfoTask.ResultListener {
    final Audio589957 owner;
    final AudioItem item;

    Audio589957Closure16(Audio589957 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo trackInfo) {
        Audio589957.access$3300(this.owner, this.item, trackInfo);
    }

    @Override
    public final void onError(String html, int trackIndex) {
        // Keep the response text for these failure codes.
        if (-3 == trackIndex || -1 == trackIndex) {
            owner.lastBadHtml = html;
        }
    }
}
