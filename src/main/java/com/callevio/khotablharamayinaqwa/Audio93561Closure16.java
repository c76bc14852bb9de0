package com.callevio.khotablharamayinaqwa;

final class Audio93561Closure16 implements MetadataLookupTask.PlaylistListener {

	final Audio93561 activity;
	final AudioItem audioItem;
	
	Audio93561Closure16(Audio93561 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}


	@Override
	public final void onMetadataFetched(TrackMetadata m) {
		Audio93561.access$3100(activity, audioItem, m);
	}


	@Override
	public final void onFetchError(String html, int statusCode) {
		switch (statusCode) {
		case -3: 
		case -1: {
			activity.lastBadHtml = html;
		} break;
		default: //Ignore.
		}
			
	}
}
