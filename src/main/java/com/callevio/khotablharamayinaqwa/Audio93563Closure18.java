package com.callevio.khotablharamayinaqwa;

final class Audio93563Closure18 implements Runnable {

	final Audio93563 owner;
	final AudioItem item;

	Audio93563Closure18(final Audio93563 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {

		this.owner.removeDialog( 3 );
		
		Audio93563.access$5100( this.owner );
		
		Audio93563.access$5300( this.owner );
		
		this.owner.trackInfoTitle = item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;
		Audio93563.access$4900( this.owner );
		this.owner.showingTrackInfo = true;
		this.owner.showDialog( 2 );
	}
}
