/*
 * Forwards a RemoteTrackInfoTask result for one track to Audio589949.showStreamInfo. For error
 * codes -3 or -1 it stores the failing URL in lastBadHtml and ignores all other codes.
 */
package com.elrizo.HindiSongsCollections;

final class SecondItemLoadListener implements RemoteTrackInfoTask.ResultListener {
	final AudioItem item;
	final Audio589949 activity;

	SecondItemLoadListener(Audio589949 audioActivity, AudioItem track) {
		super();
		activity = audioActivity;
		item = track;
	}

	@Override
	public final void onResult(StreamInfo streamInfo) {
		Audio589949.showStreamInfo(activity, item, streamInfo);
	}

	@Override
	public final void onError(String url, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			activity.lastBadHtml = url;
		}
	}
}
