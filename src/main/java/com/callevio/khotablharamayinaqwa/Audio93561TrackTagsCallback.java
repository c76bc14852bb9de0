/*
 * Receives TrackInfo for one AudioItem and copies it into the Audio93561 activity's trackInfo
 * fields, taking title and description from the item and using blank strings when no info arrived.
 * It closes dialog 3 first and opens dialog 2 only after every field is set.
 */
package com.callevio.khotablharamayinaqwa;

final class Audio93561TrackTagsCallback implements TrackInfoCallback {

	final Audio93561 activity;
	final AudioItem audioItem;
	
	Audio93561TrackTagsCallback(Audio93561 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}


	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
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
		// The shoutcast field is blanked on every call, whether or not info arrived.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.gettingTrackInfoItem = null;
		activity.showDialog(2);
	}
}
