package com.callevio.khotablharamayinaqwa;

final class Audio93561Closure17 implements TrackInfoCallback {

	final Audio93561 activity;
	final AudioItem audioItem;
	
	Audio93561Closure17(Audio93561 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}


	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		Audio93561.access$5100(activity);
		activity.trackInfoTitle = audioItem.title;
		//Fall back to empty values when no info was delivered.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		Audio93561.access$4900(activity);
		activity.showingTrackInfo = true;
		Audio93561.access$5300(activity);
		activity.showDialog(2);
	}
}
