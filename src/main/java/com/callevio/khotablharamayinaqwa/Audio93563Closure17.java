package com.callevio.khotablharamayinaqwa;

final class Audio93563Closure17 implements TrackInfoCallback {

	final Audio93563 owner;
	final AudioItem item;

	Audio93563Closure17(final Audio93563 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {

		owner.removeDialog( 3 );

		Audio93563.access$5100( this.owner );

		owner.trackInfoTitle = item.title;
		if (( null != info ) ) {
			this.owner.trackInfoArtist      = info.artist;
			this.owner.trackInfoAlbum       = info.album;
			this.owner.trackInfoYear        = info.year;
		} else {
			this.owner.trackInfoArtist      = "";
			this.owner.trackInfoAlbum       = "";
			this.owner.trackInfoYear        = "";
		}

		owner.trackInfoShoutcast        = "";
		owner.trackInfoDescription      = item.description;
		Audio93563.access$4900( this.owner );
		owner.showingTrackInfo = true;

		Audio93563.access$5300( this.owner );

		owner.showDialog( 2 );
	}
}
