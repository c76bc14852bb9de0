/*
 * Handles an item with no tags to read: it closes dialog 3, clears the pending task and item,
 * takes the title and description from the item, blanks the tag fields and shows dialog 2.
 */
package com.callevio.khotablharamayinaqwa;

final class Audio93563UntaggedTrackInfo implements Runnable {

	final Audio93563 owner;
	final AudioItem item;

	Audio93563UntaggedTrackInfo(final Audio93563 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {

		this.owner.removeDialog( 3 );
		
		this.owner.trackInfoTask = null;
		
		this.owner.gettingTrackInfoItem = null;
		
		this.owner.trackInfoTitle = item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;
		// Resets the scroll position so the new info is shown from the top.
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog( 2 );
	}
}
