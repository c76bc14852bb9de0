/*
 * Runnable that closes dialog 3 and shows an Audio93560 item without tags in dialog 2. Title and
 * description come from the AudioItem, the other tag fields are blank, and scroll resets to 0
 * before the dialog opens.
 */
package com.callevio.khotablharamayinaqwa;

final class Audio93560UntaggedTrackInfo implements Runnable {

	final Audio93560 activity;
	final AudioItem audioItem;
	
	Audio93560UntaggedTrackInfo(Audio93560 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}


	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingTrackItem = null;
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = ""; 
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		
	}
}
