package com.elrizo.HindiSongsCollections;

final class Audio589985Closure16 implements RemoteTrackInfoTask.ResultListener
{
    final Audio589985 audio;
    final AudioItem item;
    
    Audio589985Closure16(final Audio589985 audio589985, final AudioItem item) {
        this.audio = audio589985;
        this.item = item;
    }
    
    @Override
    public final void onResult(final StreamInfo streamInfo) {
        Audio589985.access$3300(this.audio, this.item, streamInfo);
    }

    @Override
    public final void onError(final String lastBadHtml, final int n) {
        if (n == -3 || n == -1) {
            this.audio.lastBadHtml = lastBadHtml;
        }
    }
}
