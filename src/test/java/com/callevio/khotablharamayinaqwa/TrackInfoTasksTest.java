/*
 * Runs three background lookup tasks against a local HttpServer and Robolectric's media retriever
 * shadow, and records what their listeners receive. MetadataLookupTask reads a stream status page
 * and reports the parsed counts or a failure code. AssetInfoTask and DownloadTrackInfoTask read
 * artist, album and year tags from a file descriptor or a URL. Each test starts a task, waits for
 * it with await(), then checks the recorded fields.
 */
package com.callevio.khotablharamayinaqwa;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private HttpServer server;
    private String base;
    /**
     * Holds the User-Agent header of every request, in arrival order.
     */
    private final List<String> userAgents = new ArrayList<>();
    /**
     * Served as the status page body. It is volatile because the server's handler thread reads it
     * while the test thread may change it.
     */
    private volatile String status = "12,1,30,100,9,128,Artist - Song, Live";

    // What the listeners were told.
    private TrackMetadata metadata;
    private final List<String> errors = new ArrayList<>();
    private TrackInfo info;
    private boolean infoDelivered;

    /**
     * The listener and the callback only store what they receive, so tests can check it after
     * await.
     */
    private final MetadataLookupTask.StatusListener listener = new MetadataLookupTask.StatusListener() {
        @Override
        public void onMetadataFetched(TrackMetadata m) {
            metadata = m;
        }

        @Override
        public void onFetchError(String url, int code) {
            errors.add(url + " " + code);
        }
    };

    private final TrackInfoCallback callback = new TrackInfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            info = trackInfo;
            infoDelivered = true;
        }
    };

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler serves every path, but only /7.html gets the status text; any other path
        // gets an HTML page without it.
        server.createContext("/", exchange -> {
            userAgents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
            String path = exchange.getRequestURI().getPath();
            String body = path.equals("/7.html") // a SHOUTcast server's status page stands at its root
                    ? "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + status + "</body></html>"
                    : "<html><body>Not found</body></html>";
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The port chosen by the system is read back here to build the address the tasks connect
        // to.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // A test that stops the server itself sets the field to null, which avoids a second stop.
        if (server != null) {
            server.stop(0);
        }
    }

    private static void await(AsyncTask<?, ?, ?> task) throws Exception {
        // get() blocks until doInBackground ends, and idling the main looper then runs
        // onPostExecute, where listeners are called. Without the idle, the assertions would see
        // nothing.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamStatusLandsWhereTheScreenReadsIt() throws Exception {
        // The task is given /live yet receives the numbers, so it must fetch /7.html from the
        // server root.
        await(new MetadataLookupTask(listener).execute(base + "/live"));

        // The comma fields map in order: 12 current, 1 status, 30 peak, 100 max, 9 unique and 128
        // bitrate. Everything after the sixth comma is the title, commas included.
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.streamStatus);
        assertEquals(30, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Artist - Song, Live", metadata.getSongTitle());
        assertTrue(errors.isEmpty());
        // The request goes out with a browser-style User-Agent.
        assertTrue(userAgents.get(0).startsWith("Mozilla/"));
    }

    @Test
    public void eachStreamFailureReportsItsCodeAndTheRequestUrl() throws Exception {
        // A page without the status line is expected to report -1 and deliver the shared empty
        // metadata instance.
        status = "Not a status page";
        await(new MetadataLookupTask(listener).execute(base + "/other"));
        assertSame(TrackMetadata.empty(), metadata);

        // A string with no URL scheme is expected to report -3.
        await(new MetadataLookupTask(listener).execute("no scheme"));

        String refused = base + "/live";
        server.stop(0);
        server = null;
        // The server is already stopped, so the connection is refused and -2 is expected.
        await(new MetadataLookupTask(listener).execute(refused));

        // a server that takes the connection and never answers is given up on
        String stalled;
        // A backlog of 1 on a socket on which accept is never called: the connection can be
        // queued, but nothing is read or answered.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            stalled = "http://127.0.0.1:" + silent.getLocalPort() + "/live";
            // The 30 s bound fails the test instead of letting it hang if the task never gives up.
            // Giving up is expected to report -2, the same as a refused connection.
            new MetadataLookupTask(listener).execute(stalled).get(30, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();

        // Codes arrive in run order because each task finishes before the next one starts.
        assertEquals(List.of(base + "/other -1", "no scheme -3", refused + " -2", stalled + " -2"), errors);
        assertSame(TrackMetadata.empty(), metadata);
    }

    private AssetFileDescriptor assetFd(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The 64 zero bytes give the descriptor real content; the tags come only from the
            // shadow.
            out.write(new byte[64]);
        }
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY),
                0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    @Test
    public void assetTaskReadsTheTagsOrNone() throws Exception {
        AssetFileDescriptor tagged = assetFd("tagged.mp3");
        // The shadow looks tags up by data source, so this source must match the descriptor,
        // offset 0 and unknown length that the task passes.
        DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Sheikh");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Khutab");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1440");
        await(new AssetInfoTask(callback).execute(tagged));
        assertEquals("Sheikh", info.artist);
        assertEquals("Khutab", info.album);
        assertEquals("1440", info.year);

        // A file with nothing registered is expected to give a TrackInfo whose three fields are
        // all null, not a missing result.
        await(new AssetInfoTask(callback).execute(assetFd("bare.mp3")));
        assertNull(info.artist);
        assertNull(info.album);
        assertNull(info.year);
    }

    @Test
    public void urlTaskReadsTheTagsOrDeliversNullWhenUnreadable() throws Exception {
        String url = base + "/track.mp3";
        // URL sources are keyed by the URL together with an empty header map.
        DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Sheikh");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1440");
        await(new DownloadTrackInfoTask(callback).execute(url));
        assertEquals("Sheikh", info.artist);
        // Only artist and year were registered, so album stays null.
        assertNull(info.album);
        assertEquals("1440", info.year);

        String broken = base + "/broken.mp3";
        // Registering an exception makes reading this URL throw IllegalArgumentException.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken, new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        // The flag is reset so the check below shows that the callback ran with null rather than
        // not running at all.
        infoDelivered = false;
        await(new DownloadTrackInfoTask(callback).execute(broken));
        assertTrue(infoDelivered);
        assertNull(info);
    }
}
