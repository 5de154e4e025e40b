/*
 * Runnable that removes dialog 3 from an Audio589948 screen and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.elrizo.HindiSongsCollections;

import android.widget.Toast;

final class TrackErrorToastTask implements Runnable {
	final Audio589948 activity;

	TrackErrorToastTask(Audio589948 audioActivity) {
		super();
		activity = audioActivity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
