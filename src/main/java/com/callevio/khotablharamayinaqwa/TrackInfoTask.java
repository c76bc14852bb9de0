package com.callevio.khotablharamayinaqwa;

/**
 * A running track-info task as a screen keeps it: it can be cancelled (AsyncTask.cancel implements this).
 */
public interface TrackInfoTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
