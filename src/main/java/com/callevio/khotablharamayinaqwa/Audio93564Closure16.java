package com.callevio.khotablharamayinaqwa;

final class Audio93564Closure16 implements MetadataLookupTask.PlaylistListener {

    Audio93564Closure16(Audio93564 audio, AudioItem item) {
		super();

		this.audio = audio;
		this.item = item;
	}
	
	final Audio93564 audio;
	final AudioItem item;

	@Override
	public final void onMetadataFetched(TrackMetadata playlistResult) {
		Audio93564.access$3100(audio, item, playlistResult);
	}

	@Override
	public final void onFetchError(String err_msg, int status) {
		switch (status) {
		case -3:
		case -1:
			// Keep the message for these lookup failures.
			audio.lastBadStatusHtml = err_msg;
			break;
		}
	}

}
