package com.callevio.khotablharamayinaqwa;

final class Audio93560Closure16 implements MetadataLookupTask.PlaylistListener {

	final Audio93560 activity;
	final AudioItem audioItem;
	
	Audio93560Closure16(Audio93560 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}


	@Override
	public final void onMetadataFetched(TrackMetadata m) {
		Audio93560.access$3100(activity, audioItem, m);
	}


	@Override
	public final void onFetchError(String html, int statusCode) {
		switch (statusCode) {
		case -3: 
		case -1: {
			activity.lastErrorHtml = html;
		} break;
		default: //Ignore.
		}
			
	}
}
