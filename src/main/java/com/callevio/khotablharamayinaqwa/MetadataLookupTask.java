package com.callevio.khotablharamayinaqwa;

import android.os.AsyncTask;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads a live stream's status from the 7.html page at its SHOUTcast server's root. A failure is reported to
 * onFetchError (with the stream URL) and then empty() is delivered, so the screen still shows the track.
 */
public class MetadataLookupTask extends AsyncTask<String, Void, TrackMetadata> implements TrackInfoTask {
    /** Error codes: the page is unparsable, could not be fetched, the stream URL cannot be used. */
    static final int ERROR_UNPARSABLE = -1;
    static final int ERROR_FETCH_FAILED = -2;
    static final int ERROR_BAD_URL = -3;

    /** SHOUTcast serves its status pages only to browsers. */
    private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/120.0 Safari/537.36";

    /** How long the server may take to accept the connection, and then to send more of its page. */
    private static final int TIMEOUT_MILLIS = 10000;

    public interface StatusListener {
        /** The status, or TrackMetadata.empty() after an error; on the UI thread. */
        void onMetadataFetched(TrackMetadata metadata);

        /** The status of the stream at url could not be had; on the task's thread. */
        void onFetchError(String url, int code);
    }

    private final StatusListener listener;

    public MetadataLookupTask(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        // Only the first URL is used, so execute() must be given at least one.
        String url = urls[0];
        String page;
        try {
            // A malformed stream URL throws here and is reported as ERROR_BAD_URL. A URL with no
            // port keeps port -1, which the new URL takes as the protocol's default.
            URL stream = new URL(url);
            // the status page stands at the server's root, whatever the stream's path
            URLConnection connection = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html")
                    .openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                // The body is decoded once, after it is fully read, so a UTF-8 character split
                // across two 1024-byte reads stays whole.
                page = body.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (MalformedURLException e) {
            return fail(url, ERROR_BAD_URL);
        } catch (IOException e) {
            return fail(url, ERROR_FETCH_FAILED);
        }
        // current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate, song title
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        // The limit of 7 leaves any commas in the title inside the last field. For example,
        // "3,1,9,100,5,128,Artist, Song" gives the title "Artist, Song". A page with fewer than
        // seven fields cannot be read.
        if (fields.length < 7) {
            return fail(url, ERROR_UNPARSABLE);
        }
        try {
            // Any numeric field that is not a whole number makes the page unparsable. The title is
            // kept as sent, untrimmed.
            return new TrackMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return fail(url, ERROR_UNPARSABLE);
        }
    }

    /**
     * This runs on the task's thread, because it is called from doInBackground.
     */
    private TrackMetadata fail(String url, int code) {
        listener.onFetchError(url, code);
        return TrackMetadata.empty();
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onMetadataFetched(metadata);
    }
}
