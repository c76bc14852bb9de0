/*
 * Removes dialog 3 from the given Audio93561 activity, then shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.callevio.khotablharamayinaqwa;

import android.widget.Toast;

final class Audio93561TrackInfoFailedToast implements Runnable {

	final Audio93561 activity;
	
	Audio93561TrackInfoFailedToast(Audio93561 activity) {
		this.activity = activity;
	}


	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();				
	}
}
