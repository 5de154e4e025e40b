/*
 * Hands a remote stream lookup back for one Audio589979 item: onResult passes the stream info to
 * Audio589979.showStreamInfo with owner and item. onError records the URL in owner.lastBadHtml for
 * codes -3 and -1 only; other codes change nothing.
 */
package com.elrizo.HindiSongsCollections;

final class Audio589979ItemLoadListener implements RemoteTrackInfoTask.ResultListener {
	
	final Audio589979 owner;
	final AudioItem item;
	
	Audio589979ItemLoadListener(Audio589979 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see RemoteTrackInfoTask.ResultListener#onResult(StreamInfo)
	 */
	@Override
	public final void onResult(final StreamInfo result) {
		Audio589979.showStreamInfo(owner, item, result);
	}

	/* (non-Javadoc)
	 * @see RemoteTrackInfoTask.ResultListener#onError(java.lang.String, int)
	 */
	@Override
	public final void onError(final String url, final int errorCode) {
		switch (errorCode) {
		case -3:
			// Fall-through intentional
		case -1:
			owner.lastBadHtml = url;
			break;
		}
	}
}
