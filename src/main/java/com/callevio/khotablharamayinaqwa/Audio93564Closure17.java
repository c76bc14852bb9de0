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
			
		audio.infoTitle = item.title;
		if (trackInfo != null) {
	    	audio.infoAlbum = trackInfo.album;
	    	audio.infoArtist = trackInfo.artist;
	    	audio.infoYear = trackInfo.year;
		}
		else {
	    	audio.infoAlbum = "";
	    	audio.infoArtist = "";
	    	audio.infoYear = "";
		}
    	audio.infoComment = "";
	    
	    audio.infoLocation = item.location;
		Audio93564.access$4900(audio);
	
		audio.hasTrackInfo = true;

		Audio93564.access$5300(audio);
		audio.showDialog(2);
	}
}
