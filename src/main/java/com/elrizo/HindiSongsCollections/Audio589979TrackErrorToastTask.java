/*
 * Runnable that removes dialog 3 from its Audio589979 owner, then shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.elrizo.HindiSongsCollections;

import android.widget.Toast;

final class Audio589979TrackErrorToastTask implements Runnable {
	
	final Audio589979 owner;
	
	Audio589979TrackErrorToastTask(Audio589979 owner) {
		this.owner = owner;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
