package com.callevio.khotablharamayinaqwa;

final class Audio93564Closure18 implements Runnable {

    Audio93564Closure18(Audio93564 audio, AudioItem item) {
		super();

		this.audio = audio;
		this.item = item;
	}
	
	final Audio93564 audio;
	final AudioItem item;

	@Override
	public final void run() {
			audio.removeDialog(3);
			Audio93564.access$5100(audio);
	
			Audio93564.access$5300(audio);
			
			audio.trackInfoTitle = item.title;
	    	audio.trackInfoAlbum = "";
	    	audio.trackInfoArtist = "";
	    	audio.trackInfoYear = "";
	    	audio.trackInfoShoutcast = "";
		    audio.trackInfoDescription = item.description;
    		Audio93564.access$4900(audio);
		
			audio.showingTrackInfo = true;
			audio.showDialog(2);
	}

}
