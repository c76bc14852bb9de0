/*
 * Runnable that closes dialog 3 on the given Audio93562 and shows a long toast saying track info
 * could not be retrieved.
 */
package com.callevio.khotablharamayinaqwa;

import android.widget.Toast;

final class Audio93562TrackInfoFailedToast implements Runnable {
    final Audio93562 outer;

    Audio93562TrackInfoFailedToast(Audio93562 audio) {
        super();
        outer = audio;
    }

    @Override
    public final void run() {
        // The dialog is removed before the toast so the toast is not shown behind it.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
