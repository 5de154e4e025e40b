/*
 * Passes a remote stream-info result back to the Audio589985 activity, together with the AudioItem
 * it was requested for.
 */
package com.elrizo.HindiSongsCollections;

final class Audio589985ItemLoadListener implements RemoteTrackInfoTask.ResultListener
{
    final Audio589985 audio;
    final AudioItem item;
    
    Audio589985ItemLoadListener(final Audio589985 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onResult(final StreamInfo streamInfo) {
        Audio589985.showStreamInfo(this.audio, this.item, streamInfo);
    }

    @Override
    public final void onError(final String url, final int errorCode) {
        // Only error codes -1 and -3 record the failing URL in lastBadHtml; any other code is
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.audio.lastBadHtml = url;
        }
    }
}
