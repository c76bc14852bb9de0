package com.callevio.khotablharamayinaqwa;

final class Audio93560Closure18 implements Runnable {

	final Audio93560 activity;
	final AudioItem audioItem;
	
	Audio93560Closure18(Audio93560 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}


	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio93560.access$5100(activity);
		Audio93560.access$5300(activity);
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = ""; 
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		Audio93560.access$4900(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		
	}
}
