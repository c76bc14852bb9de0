/*
 * Runnable that closes dialog 3 on the given activity and shows a long toast saying track info
 * could not be obtained.
 */
package com.callevio.khotablharamayinaqwa;

import android.widget.Toast;

final class Audio93564TrackInfoFailedToast implements Runnable {
    Audio93564TrackInfoFailedToast(Audio93564 audio) {
		super();

		this.audio = audio;
	}
	
	final Audio93564 audio;

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
