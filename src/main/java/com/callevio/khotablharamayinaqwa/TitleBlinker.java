package com.callevio.khotablharamayinaqwa;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every half second on the main thread between start() and stop(),
 * e.g. to blink the current time while playback is paused.
 */
public class TitleBlinker {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public TitleBlinker(Runnable tick) {
        this.tick = tick;
    }

    // Starts ticking; a second call while running changes nothing.
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
