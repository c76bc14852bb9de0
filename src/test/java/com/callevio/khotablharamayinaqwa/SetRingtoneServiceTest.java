/*
 * Drives SetRingtoneService under Robolectric for each sound type and checks where the sound ends
 * up. Each test builds an AudioItem and passes it through set(), which calls the service's intent
 * handler directly and reads back the last broadcast action. Then defaultSound() follows the
 * system default URI for that type into MediaStore and returns the file on disk, so its bytes can
 * be compared with the source. Asset and downloaded tracks are expected to give the RINGTONE_SET
 * action. A missing asset is expected to give ERROR, a toast and no default.
 */
package com.callevio.khotablharamayinaqwa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String FOLDER = "Audio93560/playlist_525564_550641_93560";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance for each test method, so every test gets its own created
     * service and no service state carries over.
     */
    private final SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();

    /** Runs the service as the screens start it; returns the action it broadcast. */
    private String set(AudioItem item, int type) {
        // Calling onHandleIntent directly runs the work on the test thread instead of a worker
        // thread, so it has finished when the call returns.
        service.onHandleIntent(new Intent(app, SetRingtoneService.class)
                .putExtra("com.callevio.khotablharamayinaqwa.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.callevio.khotablharamayinaqwa.SetRingtoneService.AUDIO_FOLDER", FOLDER)
                .putExtra("com.callevio.khotablharamayinaqwa.SetRingtoneService.RINGTONE_TYPE", type));
        // Runs anything the service posted to the main thread, such as a toast, before broadcasts
        // and toasts are inspected.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Only the latest broadcast counts, because earlier loop passes in the same test leave
        // their own intents in the list. With no broadcast at all the index is -1 and the call
        // throws.
        return broadcasts.get(broadcasts.size() - 1).getAction();
    }

    /** The file the default sound of this type is, checked to be in its public folder with its MediaStore flag. */
    private File defaultSound(int type, String folder, String flag) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (Cursor entry = app.getContentResolver().query(uri, null, null, null, null)) {
            // An empty cursor means the default URI points at no MediaStore row.
            assertTrue(entry.moveToFirst());
            // The flag column for the type must be 1, for example IS_ALARM for an alarm sound.
            assertEquals(1, entry.getInt(entry.getColumnIndexOrThrow(flag)));
            File file = new File(entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
            // The parent folder must be exactly the public folder for the type, such as Ringtones
            // under external storage, not just somewhere below it.
            assertEquals(new File(Environment.getExternalStorageDirectory(), folder), file.getParentFile());
            return file;
        }
    }

    @Test
    public void eachTypeCopiesTheAssetIntoItsFolderAndBecomesTheDefault() throws Exception {
        byte[] track;
        // The expected bytes are read straight from the packaged asset that the service is told to
        // copy.
        try (InputStream asset = app.getAssets().open(FOLDER + "/track1.wav")) {
            track = asset.readAllBytes();
        }
        // The three arrays are parallel by index, so index 1 pairs TYPE_NOTIFICATION with the
        // Notifications folder and the IS_NOTIFICATION flag.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            // A new item on each pass keeps each type's run independent of the one before.
            AudioItem item = new AudioItem("track1.wav", "Khutbah", "", AudioItem.TrackType.ASSET);
            assertEquals("com.callevio.khotablharamayinaqwa.SetRingtoneService.RINGTONE_SET", set(item, types[i]));
            assertArrayEquals(track, Files.readAllBytes(defaultSound(types[i], folders[i], flags[i]).toPath()));
        }
    }

    @Test
    public void remoteTrackIsDownloaded() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URL. The
        // handler answers every path with the same three bytes.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 3);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[]{1, 2, 3});
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tones/beep.mp3";
            AudioItem item = new AudioItem(url, "Beep", "", AudioItem.TrackType.REMOTE_FILE);
            assertEquals("com.callevio.khotablharamayinaqwa.SetRingtoneService.RINGTONE_SET",
                    set(item, RingtoneManager.TYPE_NOTIFICATION));
        } finally {
            // Stopping in finally frees the port even when the assertion fails.
            server.stop(0);
        }
        // The copy is read from disk after the server is gone, so it shows the service saved the
        // download rather than pointing at the URL.
        File copy = defaultSound(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void missingAssetEndsInError() {
        AudioItem item = new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET);
        // The alarm type makes the expected message format the alarm sound label into
        // unable_to_set_ringtone.
        assertEquals("com.callevio.khotablharamayinaqwa.SetRingtoneService.ERROR",
                set(item, RingtoneManager.TYPE_ALARM));
        assertEquals(app.getString(R.string.unable_to_set_ringtone, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // A failed copy must leave the alarm default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
