package com.callevio.khotablharamayinaqwa;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the tasks that read an audio file's tags with MediaMetadataRetriever and hand them to a TrackInfoCallback.
 */
abstract class TrackTagTask<Source> extends AsyncTask<Source, Void, TrackInfo> implements TrackInfoTask {
    private final TrackInfoCallback callback;

    TrackTagTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    /** Points the retriever at the source; throws when the source cannot be read. */
    abstract void setDataSource(MediaMetadataRetriever retriever, Source source);

    @Override
    protected TrackInfo doInBackground(Source... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, sources[0]);
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
