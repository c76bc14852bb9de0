package com.callevio.khotablharamayinaqwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/** The five screens' playlist managers: LOAD, EXPAND, SAVE and CANCEL as the screens send them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    private static final String EXTRA = "com.callevio.khotablharamayinaqwa.PlaylistManager.extra.";

    @Parameters(name = "Audio9356{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{0}, {1}, {2}, {3}, {4}});
    }

    private final String screen;
    private final String base;
    private final String folder;
    private final String filename;
    private final Class<?> managerClass;
    private final Application app = RuntimeEnvironment.getApplication();
    private final IntentService manager;

    @SuppressWarnings("unchecked")
    public PlaylistManagersTest(int n) throws Exception {
        screen = "Audio9356" + n;
        base = "com.callevio.khotablharamayinaqwa." + screen + ".PlaylistManager";
        folder = screen + "/playlist_525564_550641_9356" + n;
        filename = screen + "_playlist.json";
        managerClass = Class.forName("com.callevio.khotablharamayinaqwa." + screen + "_PlaylistManager");
        manager = Robolectric.buildService((Class<IntentService>) managerClass).create().get();
    }

    private int array(String kind) {
        return app.getResources().getIdentifier(screen + "_track_" + kind, "array", app.getPackageName());
    }

    private Intent action(String name) {
        return new Intent(base + ".action." + name).putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expand() {
        return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", array("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"));
    }

    /** Runs the intent on the manager; returns the broadcasts it sent. */
    private List<Intent> handle(Intent intent) throws Exception {
        int before = shadowOf(app).getBroadcastIntents().size();
        Method m = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
        m.setAccessible(true);
        m.invoke(manager, intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.subList(before, sent.size());
    }

    /** Runs the intent, checks its last broadcast; returns the status the manager keeps (and sent). */
    private String run(Intent intent, String broadcast) throws Exception {
        List<Intent> sent = handle(intent);
        Intent last = sent.get(sent.size() - 1);
        assertEquals(base + ".broadcast." + broadcast, last.getAction());
        String status = app.getSharedPreferences(base, Context.MODE_PRIVATE).getString("STATUS", null);
        if (last.hasExtra(EXTRA + "STATUS")) {
            assertEquals(status, last.getStringExtra(EXTRA + "STATUS"));
        }
        return status;
    }

    private Playlist current() throws Exception {
        return (Playlist) managerClass.getDeclaredMethod("getCurrentPlaylist").invoke(null);
    }

    private void setCurrent(Playlist p) throws Exception {
        managerClass.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, p);
    }

    /** The playlist shell a screen hands over before expanding. */
    private Playlist shell() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = folder;
        return builder.build();
    }

    @Test
    public void expandThenSaveThenLoadGivesTheScreensTracks() throws Exception {
        Playlist shell = shell();
        setCurrent(shell);
        List<Intent> sent = handle(expand());
        assertEquals(base + ".broadcast.PLAYLIST_EXPANDED", sent.get(0).getAction());
        assertEquals(shell.id, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("SAVED", run(action("SAVE"), "PLAYLIST_SAVED"));
        setCurrent(null);
        assertEquals("FRESH", run(action("LOAD"), "PLAYLIST_LOADED"));

        Playlist loaded = current();
        assertTrue(loaded.isSameAs(shell));
        Resources res = app.getResources();
        String[] files = res.getStringArray(array("files"));
        String[] titles = res.getStringArray(array("titles"));
        String[] types = res.getStringArray(array("types"));
        assertEquals(files.length, loaded.size());
        for (int i = 0; i < files.length; i++) {
            AudioItem item = loaded.getItem(i);
            assertEquals(files[i], item.uri);
            assertEquals(titles[i], item.title);
            assertEquals(types[i], item.type.name());
            // the screen finds it in its assets
            app.getAssets().open(loaded.folder + "/" + item.uri).close();
        }
    }

    @Test
    public void missingStaleOrUnreadableFileIsNotLoaded() throws Exception {
        assertEquals("NOT_FOUND", run(action("LOAD"), "PLAYLIST_NOT_LOADED"));
        app.openFileOutput(filename, Context.MODE_PRIVATE).close();
        assertEquals("ERROR_LOADING", run(action("LOAD"), "PLAYLIST_NOT_LOADED"));
        setCurrent(shell());
        run(action("SAVE"), "PLAYLIST_SAVED");
        Thread.sleep(5);
        assertEquals("STALE", run(action("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L), "PLAYLIST_NOT_LOADED"));
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        Playlist shell = shell();
        setCurrent(shell);
        run(action("SAVE"), "PLAYLIST_SAVED");
        manager.onStartCommand(new Intent(base + ".action.CANCEL"), 0, 1);
        assertEquals("CANCELLED_LOADING", run(action("LOAD"), "ERROR"));
        List<Intent> sent = handle(expand());
        assertEquals("CANCELLED_EXPANDING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
        for (Intent b : sent) {
            assertNotEquals(base + ".broadcast.PLAYLIST_EXPANDED", b.getAction());
        }
        assertSame(shell, current());
    }
}
