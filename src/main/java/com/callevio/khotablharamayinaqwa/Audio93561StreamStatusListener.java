/*
 * Passes the results of a stream-status lookup to an Audio93561 screen. Fetched metadata goes to
 * its track-info display, and a bad-URL or unparsable reply records the URL on the screen.
 */
package com.callevio.khotablharamayinaqwa;

final class Audio93561StreamStatusListener implements MetadataLookupTask.StatusListener {

	final Audio93561 activity;
	final AudioItem audioItem;
	
	Audio93561StreamStatusListener(Audio93561 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}


	@Override
	public final void onMetadataFetched(TrackMetadata m) {
		activity.showTrackInfo(audioItem, m);
	}


	@Override
	public final void onFetchError(String url, int statusCode) {
		// Only these two codes record the URL, and every other code is ignored.
		switch (statusCode) {
		case MetadataLookupTask.ERROR_BAD_URL: 
		case MetadataLookupTask.ERROR_UNPARSABLE: {
			activity.lastBadStatusUrl = url;
		} break;
		default: //Ignore.
		}
			
	}
}
