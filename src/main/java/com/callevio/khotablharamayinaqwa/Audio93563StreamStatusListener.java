/*
 * Relays one metadata lookup for an AudioItem back to its Audio93563 owner. A fetched result opens
 * showTrackInfoDialog, and just the bad-URL and unparsable codes record the failing URL in
 * lastBadStatusUrl.
 */
package com.callevio.khotablharamayinaqwa;

final class Audio93563StreamStatusListener implements MetadataLookupTask.StatusListener {

	final Audio93563 owner;
	final AudioItem item;

	Audio93563StreamStatusListener(final Audio93563 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataFetched(final TrackMetadata metadata) {
		this.owner.showTrackInfoDialog(this.item, metadata);
	}

	@Override
	public final void onFetchError(String url, int code) {
		switch( code )  {
		case MetadataLookupTask.ERROR_BAD_URL: 
		case MetadataLookupTask.ERROR_UNPARSABLE: 
			this.owner.lastBadStatusUrl = url;
			break;
		// Other codes leave the recorded URL untouched.
		default:
			break;
		}
	}
}
