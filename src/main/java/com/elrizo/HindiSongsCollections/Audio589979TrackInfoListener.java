/*
 * Callback for a finished tag lookup on one item: it removes dialog 3, clears the pending item,
 * and takes title and description from the item and artist, album and year from the result, using
 * empty strings if the result is null. It then clears stream text and the task and shows dialog 2.
 */
package com.elrizo.HindiSongsCollections;

final class Audio589979TrackInfoListener implements InfoCallback {
	
	final Audio589979 owner;
	final AudioItem item;
	
	Audio589979TrackInfoListener(Audio589979 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see InfoCallback#onTrackInfo(TrackInfo)
	 */
	@Override
	public final void onTrackInfo(final TrackInfo result) {
		owner.removeDialog(3);
		Audio589979.clearPendingTrackInfoItem(owner);
		owner.trackInfoTitle = item.title;
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio589979.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		Audio589979.clearTrackInfoTask(owner);
		owner.showDialog(2);
	}
}
