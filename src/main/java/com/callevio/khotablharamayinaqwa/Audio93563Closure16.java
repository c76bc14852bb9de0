package com.callevio.khotablharamayinaqwa;

final class Audio93563Closure16 implements MetadataLookupTask.PlaylistListener {

	final Audio93563 owner;
	final AudioItem item;

	Audio93563Closure16(final Audio93563 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataFetched(final TrackMetadata playlistResult) {
		Audio93563.access$3100(this.owner, this.item, playlistResult);
	}

	@Override
	public final void onFetchError(String html, int result) {
		switch( result )  {
		case -3: 
		case -1: 
			this.owner.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
