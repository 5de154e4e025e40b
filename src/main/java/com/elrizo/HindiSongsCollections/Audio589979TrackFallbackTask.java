/*
 * Runnable that drops dialog 3, clears the owner's pending item and task, and fills the track info
 * fields from the item alone, with artist, album, year and stream text blank. It then resets
 * scroll, flags the info as showing and shows dialog 2.
 */
package com.elrizo.HindiSongsCollections;

final class Audio589979TrackFallbackTask implements Runnable {
	
	final Audio589979 owner;
	final AudioItem item;
	
	Audio589979TrackFallbackTask(Audio589979 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio589979.clearPendingTrackInfoItem(owner);
		
		// Show the track info with only the item's own title and description
		Audio589979.clearTrackInfoTask(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio589979.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
