package com.callevio.khotablharamayinaqwa;

final class Audio93564Closure17 implements TrackInfoCallback {

    Audio93564Closure17(Audio93564 audio, AudioItem item) {
		super();

		this.audio = audio;
		this.item = item;
	}
	
	final Audio93564 audio;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);

		Audio93564.access$5100(audio);
			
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
		Audio93564.access$4900(audio);
	
		audio.showingTrackInfo = true;

		Audio93564.access$5300(audio);
		audio.showDialog(2);
	}
}
