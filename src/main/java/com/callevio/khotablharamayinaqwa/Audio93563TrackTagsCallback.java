/*
 * Runs when a tag lookup finishes: it closes dialog 3, clears the owner's pending task and item,
 * fills the owner's track info fields from the item and the tags, and shows dialog 2.
 */
package com.callevio.khotablharamayinaqwa;

final class Audio93563TrackTagsCallback implements TrackInfoCallback {

	final Audio93563 owner;
	final AudioItem item;

	Audio93563TrackTagsCallback(final Audio93563 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {

		owner.removeDialog( 3 );

		this.owner.trackInfoTask = null;

		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings, not null, so the dialog
		// shows blanks.
		if (( null != info ) ) {
			this.owner.trackInfoArtist      = info.artist;
			this.owner.trackInfoAlbum       = info.album;
			this.owner.trackInfoYear        = info.year;
		} else {
			this.owner.trackInfoArtist      = "";
			this.owner.trackInfoAlbum       = "";
			this.owner.trackInfoYear        = "";
		}

		// This field is always left empty on this path.
		owner.trackInfoShoutcast        = "";
		owner.trackInfoDescription      = item.description;
		this.owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;

		this.owner.gettingTrackInfoItem = null;

		owner.showDialog( 2 );
	}
}
