package com.elrizo.HindiSongsCollections;

final class Audio589953Closure16 implements RemoteTrackInfoTask.ResultListener {
    final Audio589953 activity;
    final AudioItem item;

    Audio589953Closure16(Audio589953 audio589953, AudioItem audioItem) {
        this.activity = audio589953;
        this.item = audioItem;
    }

    @Override
    public final void onResult(StreamInfo streamInfo) {
        Audio589953.access$3300(this.activity, this.item, streamInfo);
    }

    @Override
    public final void onError(String html, int statusCode) {
        // Keep the returned page for these status codes:
        if (statusCode == -3 || statusCode == -1) {
            this.activity.lastBadHtml = html;
        }
    }
}
