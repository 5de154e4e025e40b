/*
 * InfoCallback that fills an Audio589949 screen's track-info fields from the delivered TrackInfo,
 * removes dialog 3 and opens dialog 2. Unlike the fallback task, it clears the task only after the
 * fields are set.
 */
package com.elrizo.HindiSongsCollections;

final class SecondTrackInfoListener implements InfoCallback {
	final AudioItem item;
	final Audio589949 activity;

	SecondTrackInfoListener(Audio589949 audioActivity, AudioItem track) {
		super();
		activity = audioActivity;
		item = track;
	}

	@Override
	public final void onTrackInfo(TrackInfo tinfo) {
		activity.removeDialog(3);
		Audio589949.clearPendingTrackInfoItem(activity);
		activity.trackInfoTitle = item.title;
		// A null TrackInfo still opens the dialog, with artist, album and year blanked so stale
		// values from an earlier track aren't shown.
		if (tinfo != null) {
			activity.trackInfoArtist = tinfo.artist;
			activity.trackInfoAlbum = tinfo.album;
			activity.trackInfoYear = tinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio589949.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		Audio589949.clearTrackInfoTask(activity);
		activity.showDialog(2);
	}
}
