/*
 * Runs as an IntentService, so download and cancel intents are handled one after another, in
 * arrival order, on its worker thread. A cancel is recorded in the set as soon as it arrives, so
 * the running copy loop or a queued download of that URI sees it. The cancel intent itself later
 * reports CANCELLED only when no download took the URI. Status, content type and the existing-file
 * check all come before the DOWNLOADING broadcast.
 */
package com.callevio.khotablharamayinaqwa;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads a remote file (FROM_URI) to a local path (TO_PATH) over HTTP, one at a time, and tells
 * how it goes with the DOWNLOADING, DOWNLOADED, CANCELLED and ERROR broadcasts. The CANCEL action
 * stops the running or queued download of its URI; a stopped or failed download leaves no file.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.callevio.khotablharamayinaqwa.extra.";
    private static final String BROADCAST = "com.callevio.khotablharamayinaqwa.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.callevio.khotablharamayinaqwa.FileDownloader.action.CANCEL";

    /** URIs to cancel; the download that stops takes its URI out. */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Noted at once for the running download; the queued cancel then clears what no download took.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The set is synchronized because this add runs on the main thread while the worker
            // removes entries.
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Example: with A queued behind another download, a cancel of A is recorded at once.
            // When A's turn comes, A finds it and sends CANCELLED, so this removal then fails and
            // no second broadcast goes out. If no download of A came first, CANCELLED is sent
            // here.
            if (cancelled.remove(fromUri)) {
                sendCancelled(fromUri);
            }
            return;
        }
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        File file = new File(toPath);
        if (cancelled.remove(fromUri)) {
            sendCancelled(fromUri);
        } else if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            sendDownloaded(intent, fromUri, toPath);
        } else {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
                try {
                    connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
                    int code = connection.getResponseCode();
                    // Only 2xx passes: 200 and 206 divide to 2, while 304 or 404 give 3 or 4 and
                    // end as ERROR.
                    if (code / 100 != 2) {
                        throw new IOException(getString(R.string.download_http_error, code, connection.getResponseMessage()));
                    }
                    String type = connection.getContentType();
                    ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                    // Only the media type before any parameters is compared, lowercased:
                    // "Audio/MPEG; charset=x" becomes "audio/mpeg", so refused entries must be
                    // lowercase.
                    if (type != null && refused != null
                            && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                        throw new IOException(getString(R.string.download_refused_type, type));
                    }
                    sendBroadcast(broadcast("DOWNLOADING", fromUri).putExtra(EXTRA + "TO_PATH", toPath));
                    if (copy(connection.getInputStream(), file, fromUri)) {
                        sendDownloaded(intent, fromUri, toPath);
                    } else {
                        sendCancelled(fromUri);
                    }
                } finally {
                    // Runs on every way out of the request, thrown errors included.
                    connection.disconnect();
                }
            } catch (IOException e) {
                // Bad status, refused type, connection and copy failures all end here; copy has
                // already deleted a partial file.
                sendBroadcast(broadcast("ERROR", fromUri).putExtra(EXTRA + "ERROR_MESSAGE",
                        getString(R.string.download_failed, fromUri, e.getMessage())));
            }
        }
    }

    /** Copies the response into the file; false when cancelled. Leaves no file unless complete. */
    private boolean copy(InputStream in, File file, String fromUri) throws IOException {
        boolean complete = false;
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // Checked before each 8 KB read, so a cancel stops the copy within one chunk and
                // is consumed here.
                while (!cancelled.remove(fromUri)) {
                    if ((count = in.read(buffer)) < 0) {
                        complete = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            // Removes the partial file on a cancel and on any read or write error, before the
            // exception goes on.
            if (!complete) {
                file.delete();
            }
            in.close();
        }
        return complete;
    }

    private Intent broadcast(String name, String fromUri) {
        // Sent only to this app's package, with the default category and the URI of the download.
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName())
                .putExtra(EXTRA + "FROM_URI", fromUri);
    }

    private void sendCancelled(String fromUri) {
        sendBroadcast(broadcast("CANCELLED", fromUri));
    }

    private void sendDownloaded(Intent request, String fromUri, String toPath) {
        // AUTOPLAY is copied from the request, false when absent, also when the file already
        // existed.
        sendBroadcast(broadcast("DOWNLOADED", fromUri).putExtra(EXTRA + "TO_PATH", toPath)
                .putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false)));
    }
}
