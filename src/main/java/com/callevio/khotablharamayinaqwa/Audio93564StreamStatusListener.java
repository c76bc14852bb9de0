/*
 * Routes a metadata lookup for one AudioItem back to an Audio93564. Metadata goes to
 * showTrackInfo, and a bad-URL or unparsable error records the URL in lastBadStatusUrl.
 */
package com.callevio.khotablharamayinaqwa;

final class Audio93564StreamStatusListener implements MetadataLookupTask.StatusListener {

    Audio93564StreamStatusListener(Audio93564 audio, AudioItem item) {
		super();

		this.audio = audio;
		this.item = item;
	}
	
	final Audio93564 audio;
	final AudioItem item;

	@Override
	public final void onMetadataFetched(TrackMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onFetchError(String url, int status) {
		// There is no default branch, so any other status is ignored and the earlier URL is kept.
		switch (status) {
		case MetadataLookupTask.ERROR_BAD_URL:
		case MetadataLookupTask.ERROR_UNPARSABLE:
			// Remember the stream whose status page failed.
			audio.lastBadStatusUrl = url;
			break;
		}
	}

}
