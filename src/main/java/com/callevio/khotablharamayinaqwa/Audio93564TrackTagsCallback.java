/*
 * Callback that closes dialog 3 and clears the activity's pending info task and item. It copies
 * the item's title and description and any returned tag fields into the activity, then shows
 * dialog 2.
 */
package com.callevio.khotablharamayinaqwa;

final class Audio93564TrackTagsCallback implements TrackInfoCallback {

    Audio93564TrackTagsCallback(Audio93564 audio, AudioItem item) {
		super();

		this.audio = audio;
		this.item = item;
	}
	
	final Audio93564 audio;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);

		audio.infoTask = null;
			
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
	    	audio.trackInfoAlbum = trackInfo.album;
	    	audio.trackInfoArtist = trackInfo.artist;
	    	audio.trackInfoYear = trackInfo.year;
		}
		else {
	    	audio.trackInfoAlbum = "";
	    	audio.trackInfoArtist = "";
	    	audio.trackInfoYear = "";
		}
    	audio.trackInfoShoutcast = "";
	    
	    audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
	
		audio.showingTrackInfo = true;

		audio.pendingInfoItem = null;
		audio.showDialog(2);
	}
}
