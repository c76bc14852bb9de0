/*
 * Closes dialog 3 on the owning Audio93563, then shows a long toast saying that track info could
 * not be fetched.
 */
package com.callevio.khotablharamayinaqwa;

import android.widget.Toast;

final class Audio93563TrackInfoFailedToast implements Runnable {

	final Audio93563 owner;

	Audio93563TrackInfoFailedToast(final Audio93563 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog( 3 );
		Toast
			.makeText( 
				this.owner, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG 
			)
			.show();
	}
}
