package com.elrizo.HindiSongsCollections;

final class Audio589979Closure16 implements TrackLookup.Listener {
	
	final Audio589979 owner;
	final AudioItem item;
	
	Audio589979Closure16(Audio589979 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see TrackLookup.Listener#onResult(TrackLookupResult)
	 */
	@Override
	public final void onResult(final TrackLookupResult result) {
		Audio589979.access$3300(owner, item, result);
	}

	/* (non-Javadoc)
	 * @see TrackLookup.Listener#onError(java.lang.String, int)
	 */
	@Override
	public final void onError(final String html, final int webServiceStatusCode) {
		switch (webServiceStatusCode) {
		case -3:
			// Fall-through intentional
		case -1:
			owner.lastBadHtml = html;
			break;
		}
	}
}
