/*
 * Receives the result of a RemoteTrackInfoTask for one Audio589953 item, passing stream info with
 * the item to Audio589953.showStreamInfo and storing the URL of failures with code -3 or -1 in
 * lastBadHtml.
 */
package com.elrizo.HindiSongsCollections;

final class Audio589953ItemLoadListener implements RemoteTrackInfoTask.ResultListener {
    final Audio589953 activity;
    final AudioItem item;

    Audio589953ItemLoadListener(Audio589953 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(StreamInfo streamInfo) {
        Audio589953.showStreamInfo(this.activity, this.item, streamInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Keep the URL for these error codes:
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastBadHtml = url;
        }
    }
}
