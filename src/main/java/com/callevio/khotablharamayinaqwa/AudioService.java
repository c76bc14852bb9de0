package com.callevio.khotablharamayinaqwa;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service every audio screen binds to.
 */
public class AudioService extends Service {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }
}
