/*
 * Receives the result of a RemoteTrackInfoTask for one Audio589957 item: stream info goes to
 * Audio589957.showStreamInfo, and error codes -3 and -1 keep the URL in lastBadHtml.
 */
package com.elrizo.HindiSongsCollections;

final class Audio589957ItemLoadListener implements RemoteTrackInfoTask.ResultListener {
    final Audio589957 owner;
    final AudioItem item;

    Audio589957ItemLoadListener(Audio589957 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo streamInfo) {
        Audio589957.showStreamInfo(this.owner, this.item, streamInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Keep the URL for these failure codes.
        if (-3 == errorCode || -1 == errorCode) {
            owner.lastBadHtml = url;
        }
    }
}
