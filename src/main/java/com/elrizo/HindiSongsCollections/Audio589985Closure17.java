package com.elrizo.HindiSongsCollections;

final class Audio589985Closure17 implements InfoCallback
{
    final Audio589985 audio;
    final AudioItem item;
    
    Audio589985Closure17(final Audio589985 audio589985, final AudioItem item) {
        this.audio = audio589985;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio589985.access$5300(this.audio);
        final Audio589985 audio = this.audio;
        final String title = this.item.title;
        audio.trackInfoTitle = title;
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else {
            final Audio589985 artistTarget = this.audio;
            final String trackInfoArtist = "";
            artistTarget.trackInfoArtist = trackInfoArtist;
            final Audio589985 albumTarget = this.audio;
            final String trackInfoAlbum = "";
            albumTarget.trackInfoAlbum = trackInfoAlbum;
            final Audio589985 yearTarget = this.audio;
            final String trackInfoYear = "";
            yearTarget.trackInfoYear = trackInfoYear;
        }
        this.audio.trackInfoShoutcast = "";
        final Audio589985 descriptionTarget = this.audio;
        final String desc = this.item.description;
        descriptionTarget.trackInfoDescription = desc;
        Audio589985.access$5100(this.audio);
        final Audio589985 stateTarget = this.audio;
        final boolean showingTrackInfo = true;
        stateTarget.showingTrackInfo = showingTrackInfo;
        Audio589985.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}
