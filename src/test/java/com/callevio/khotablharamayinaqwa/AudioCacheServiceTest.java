/*
 * Exercises AudioCacheService under Robolectric against a local HTTP server. Commands go straight
 * into the service's onStartCommand. The FileDownloader, AudioCacheSaver and AudioCacheLoader
 * intents the service starts are taken from the application's started-service queue and run by
 * hand. Results are checked through the service's getters, the files on disk and the broadcasts it
 * sends. The server is created before each test and stopped after it, and the serving flag ends
 * the endless slow response.
 */
package com.callevio.khotablharamayinaqwa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Actions are P + "AudioCache.action." + name, broadcasts are P + "AudioCache.broadcast." +
     * name, and extras are P + "extra." + name.
     */
    private static final String P = "com.callevio.khotablharamayinaqwa.";
    private static final byte[] AUDIO = {1, 2, 3, 4, 5};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Volatile because the server's handler thread reads it while tearDown clears it on the test
     * thread.
     */
    private volatile boolean serving = true;
    private HttpServer server;
    private AudioCacheService service;
    private FileDownloader downloader;

    @Before
    public void setUp() throws IOException {
        // Makes the external storage report as mounted to the code under test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, and url() reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> respond(exchange, "audio/mpeg", AUDIO));
        // Serves the same bytes as /track.mp3 but with an HTML content type, which the
        // refused-type test expects to end in ERROR.
        server.createContext("/page.mp3", exchange -> respond(exchange, "text/html; charset=utf-8", AUDIO));
        server.createContext("/slow.mp3", exchange -> { // trickles until the test ends
            // A length of 0 starts a chunked response of unknown length, so the client keeps
            // reading until this loop ends.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                while (serving) {
                    out.write(AUDIO);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // the client went
            }
        });
        server.start();
        // The services are created but never started by the system; the tests call their entry
        // points directly.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
    }

    @After
    public void tearDown() {
        serving = false;
        server.stop(0);
    }

    private static void respond(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 10 s, idling the main looper before each check so work
        // posted by other threads can run. The assert fails the test on timeout.
        long end = System.currentTimeMillis() + 10000;
        for (idle(); !condition.getAsBoolean(); idle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** The next service the app started, checked to be of the given class. */
    private Intent started(Class<?> type) {
        // Taking the intent removes it from the queue, so each call sees the next start in order.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Searching from the end returns the newest broadcast of that action when several were
        // sent.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).getAction().equals(P + "AudioCache.broadcast." + action)) {
                return sent.get(i);
            }
        }
        return null;
    }

    private void command(String action, String extra, String value) {
        service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value), 0, 1);
    }

    private void download(String uri) {
        command("DOWNLOAD", "FROM_URI", uri);
        // Runs the downloader synchronously on the test thread, then idles so anything it posted
        // to the main looper is handled.
        downloader.onHandleIntent(started(FileDownloader.class));
        idle();
    }

    @Test
    public void downloadIsCachedThenAnsweredFromCacheThenDeleted() throws Exception {
        String uri = url("/track.mp3");
        download(uri);
        File file = new File(service.getPath(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(service.getItem(uri).complete);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
        assertEquals(uri, lastBroadcast("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));

        // A second request for a downloaded URI starts no downloader and answers at once with the
        // file's path.
        command("DOWNLOAD", "FROM_URI", uri);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(file.getPath(), lastBroadcast("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));

        command("DELETE", "FROM_URI", uri);
        // Deletion finishes asynchronously, so the test waits for its broadcast before checking
        // the file.
        await(() -> lastBroadcast("DELETED") != null);
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void refusedTypeAndUnreachableServerEndInError() throws IOException {
        int closedPort;
        // Binding and then closing a socket yields a local port with no listener, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        for (String uri : new String[] {url("/page.mp3"), "http://127.0.0.1:" + closedPort + "/track.mp3"}) {
            download(uri);
            assertEquals(CacheItem.CacheState.ERROR, service.getStatus(uri));
            // A failed download leaves no partial file behind, and the error names the URI in both
            // the FILE extra and the message.
            assertFalse(new File(service.getPath(uri)).exists());
            Intent error = lastBroadcast("ERROR");
            assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
            assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains(uri));
        }
    }

    @Test
    public void cancelStopsTheRunningDownloadAndTheQueuedOne() throws InterruptedException {
        String running = url("/slow.mp3");
        String queued = url("/track.mp3");
        service.startDownload(running, false, false);
        // Sent through onStartCommand rather than onHandleIntent, so the test thread is not held
        // by the endless slow download.
        downloader.onStartCommand(started(FileDownloader.class), 0, 1);
        // Waits until bytes of the slow response are on disk, so the cancel below hits a download
        // in progress.
        await(() -> service.getStatus(running) == CacheItem.CacheState.DOWNLOADING
                && new File(service.getPath(running)).length() > 0);
        service.startDownload(queued, false, false); // waits behind the running one
        // Each further start goes to the same downloader with the next start id, in the order the
        // service issued them.
        downloader.onStartCommand(started(FileDownloader.class), 0, 2);
        service.cancelDownload(queued);
        downloader.onStartCommand(started(FileDownloader.class), 0, 3);
        service.cancelDownload(running);
        downloader.onStartCommand(started(FileDownloader.class), 0, 4);

        await(() -> service.getStatus(running) == CacheItem.CacheState.CANCELLED
                && service.getStatus(queued) == CacheItem.CacheState.CANCELLED);
        // Cancelling leaves no file for either the running or the queued download.
        assertFalse(new File(service.getPath(running)).exists());
        assertFalse(new File(service.getPath(queued)).exists());
    }

    @Test
    public void savedCacheLoadsBackAndRequestingAnotherSavesTheCurrentFirst() {
        String uri = url("/track.mp3");
        service.setItemPath(uri, "/cache/track.mp3");
        service.setItemComplete(uri, true);
        service.setItemStatus(uri, CacheItem.CacheState.DOWNLOADED);
        command("SAVE_CACHE", "FILENAME", "a.dat");
        Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(started(AudioCacheSaver.class));
        idle();
        assertEquals("a.dat", lastBroadcast("SAVED").getStringExtra(P + "extra.FILENAME"));

        // A fresh service holds no items, so anything found after the load came from a.dat.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        command("LOAD_CACHE", "FILENAME", "a.dat");
        loadAndSave();
        assertEquals("/cache/track.mp3", service.getPath(uri));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(uri));

        service.setItemStatus(uri, CacheItem.CacheState.PAUSED);
        service.requestCache("b.dat"); // saves a.dat, then loads b.dat: no such file, no items
        loadAndSave();
        assertEquals("a.dat", lastBroadcast("SAVED").getStringExtra(P + "extra.FILENAME"));
        assertFalse(service.hasItem(uri));
        service.requestCache("a.dat");
        loadAndSave();
        // The PAUSED status set before switching to b.dat was saved into a.dat and comes back with
        // it.
        assertEquals(CacheItem.CacheState.PAUSED, service.getStatus(uri));
    }

    /** Runs the saves and loads the service started, in turn. */
    private void loadAndSave() {
        // idle() runs after each service, so any starts it triggers join the queue before the next
        // one is taken. The loop ends when the queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            if (intent.getComponent().getClassName().equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(intent);
            } else {
                assertEquals(AudioCacheLoader.class.getName(), intent.getComponent().getClassName());
                Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(intent);
            }
        }
    }
}
