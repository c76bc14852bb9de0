/*
 * Runnable for an item with no tag data: it closes dialog 3 and clears the pending task and item.
 * It fills the info fields from the item's title and description, leaves the rest empty, and shows
 * dialog 2.
 */
package com.callevio.khotablharamayinaqwa;

final class Audio93564UntaggedTrackInfo implements Runnable {

    Audio93564UntaggedTrackInfo(Audio93564 audio, AudioItem item) {
		super();

		this.audio = audio;
		this.item = item;
	}
	
	final Audio93564 audio;
	final AudioItem item;

	@Override
	public final void run() {
			audio.removeDialog(3);
			audio.infoTask = null;
	
			audio.pendingInfoItem = null;
			
			audio.trackInfoTitle = item.title;
	    	audio.trackInfoAlbum = "";
	    	audio.trackInfoArtist = "";
	    	audio.trackInfoYear = "";
	    	audio.trackInfoShoutcast = "";
		    audio.trackInfoDescription = item.description;
    		audio.trackInfoScrollY = 0;
		
			audio.showingTrackInfo = true;
			audio.showDialog(2);
	}

}
