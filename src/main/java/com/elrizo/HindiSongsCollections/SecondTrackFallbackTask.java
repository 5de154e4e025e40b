/*
 * Runnable that removes dialog 3, clears the pending item and task on an Audio589949 screen, then
 * opens dialog 2 using only the track's own title and description.
 */
package com.elrizo.HindiSongsCollections;

final class SecondTrackFallbackTask implements Runnable {
	final AudioItem item;
	final Audio589949 activity;

	SecondTrackFallbackTask(Audio589949 audioActivity, AudioItem track) {
		super();
		activity = audioActivity;
		item = track;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio589949.clearPendingTrackInfoItem(activity);
		Audio589949.clearTrackInfoTask(activity);
		activity.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast fields are blanked so values left from an earlier
		// track don't appear.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio589949.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
