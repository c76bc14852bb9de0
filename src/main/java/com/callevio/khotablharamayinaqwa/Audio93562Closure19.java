package com.callevio.khotablharamayinaqwa;

import android.widget.Toast;

final class Audio93562Closure19 implements Runnable {
    final Audio93562 outer;

    Audio93562Closure19(Audio93562 audio) {
        super();
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
