package com.callevio.khotablharamayinaqwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Each audio screen run as on a device (ScreenHost): its jobs from the user's side.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    private static final String P = "com.callevio.khotablharamayinaqwa.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] { { Audio93560.class }, { Audio93561.class }, { Audio93562.class },
                { Audio93563.class }, { Audio93564.class } });
    }

    private final Class<? extends AndromoActivity> screenClass;
    private ScreenHost host;
    private String[] titles;

    public ScreenTest(Class<? extends AndromoActivity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void setUp() {
        host = new ScreenHost();
        titles = host.app.getResources().getStringArray(resource("_track_titles", "array"));
    }

    private int resource(String suffix, String type) {
        return host.app.getResources().getIdentifier(screenClass.getSimpleName() + suffix, type, host.app.getPackageName());
    }

    private boolean shown(int id) {
        return host.view(id).getVisibility() == View.VISIBLE;
    }

    private String sentText() {
        Intent sent = shadowOf(host.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private List<String> rows(int current) {
        String[] descriptions = host.app.getResources().getStringArray(resource("_track_descriptions", "array"));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            rows.add((i == current ? "* " : "") + titles[i] + " | " + descriptions[i]);
        }
        return rows;
    }

    @Test
    public void opensWithItsTitleAndTracks() {
        host.open(screenClass);
        assertEquals(host.app.getString(resource("_activity_title", "string")),
                host.screen.getSupportActionBar().getTitle());
        assertEquals(rows(-1), host.rows());
        assertTrue(shown(R.id.play));
        assertFalse(host.view(R.id.seekbar).isEnabled());
    }

    @Test
    public void aTappedRowPlaysAndPausesResumesAndStops() {
        host.open(screenClass);
        host.row(1).performClick();
        host.settle();
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals(titles[1], host.text(R.id.track_title));
        assertEquals("1:00", host.text(R.id.time_total));
        assertEquals(rows(1), host.rows());

        host.click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, host.audioService.getState());
        assertTrue(shown(R.id.play));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(shown(R.id.time_current)); // the paused time blinks
        host.click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals(titles[1], host.audioService.getCurrentItem().title);
        assertTrue(shown(R.id.pause));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(shown(R.id.time_current)); // and stays shown while playing

        host.menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());
        assertTrue(shown(R.id.play));
        assertEquals("0:00", host.text(R.id.time_current));
        assertEquals("", host.text(R.id.track_title));
    }

    @Test
    public void nextAndPreviousPlayThroughTheService() {
        host.open(screenClass);
        host.click(R.id.next);
        host.click(R.id.next);
        assertEquals(titles[1], host.text(R.id.track_title));
        host.click(R.id.prev);
        assertEquals(titles[0], host.text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals(rows(0), host.rows());
    }

    @Test
    public void nextAndPreviousMoveTheMarkWhileAnotherPlaylistPlays() {
        Playlist other = new Playlist.PlaylistBuilder(host.app).addTracks(new String[] { "x.mp3" },
                new String[] { "X" }, new String[] { "" }, new String[] { "REMOTE_FILE" }).build();
        host.audioService.setPlaylist(other);
        host.open(screenClass);
        host.click(R.id.next);
        host.click(R.id.next);
        assertEquals(rows(1), host.rows());
        host.click(R.id.prev);
        assertEquals(rows(0), host.rows());
        assertNull(shadowOf(host.app).getNextStartedService());
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());
    }

    @Test
    public void theSeekBarSeeks() {
        host.open(screenClass);
        host.row(0).performClick();
        host.settle();
        SeekBar seekBar = host.view(R.id.seekbar);
        assertEquals(60000, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, host.audioService.getCurrentPosition());
        assertEquals("0:30", host.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKept() {
        host.open(screenClass);
        host.click(R.id.indicator_shuffle);
        assertEquals(host.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        host.click(R.id.indicator_repeat);
        assertEquals(host.app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        host.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        host.menu(R.id.repeat_mode_off);
        host.menu(R.id.shuffle_mode_off);
        host.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());

        host.controller.pause().stop().destroy();
        host.open(screenClass);
        Menu menu = shadowOf(host.screen).getOptionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getPlaylist().repeatMode);
    }

    @Test
    public void shareSendsWhatPlaysOrTheRowOrTheAppName() {
        host.open(screenClass);
        host.menu(R.id.share);
        assertEquals(host.app.getString(R.string.listening_to, host.app.getString(R.string.app_name)), sentText());
        assertTrue(host.pick(1, 4));
        assertEquals(host.app.getString(R.string.listening_to, titles[1]), sentText());
        host.row(0).performClick();
        host.settle();
        host.menu(R.id.share);
        assertEquals(host.app.getString(R.string.listening_to, titles[0]), sentText());
    }

    @Test
    public void trackInfoShowsAnAssetsTagsOrNoneOrSaysItCannotBeGot() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        host.open(screenClass);
        Playlist playlist = host.audioService.getPlaylist();
        AssetFileDescriptor tagged = host.app.getAssets().openFd(playlist.folder + "/" + playlist.getUri(0));
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(tagged.getFileDescriptor(),
                tagged.getStartOffset(), tagged.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sheikh");

        assertTrue(host.pick(0, 6));
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(titles[0], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Sheikh", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        info.dismiss();
        host.screen.removeDialog(2); // Robolectric prepares a managed dialog only when it creates it
        assertTrue(host.pick(1, 6));
        info = ShadowDialog.getLatestDialog();
        assertEquals(titles[1], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

        host.screen.showDialog(3); // nothing asked for
        host.settle();
        assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        // asked for just before the screen turns, and made anew while its playlist is still loading
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        assertTrue(host.pick(0, 6));
        host.app.getSharedPreferences(P + screenClass.getSimpleName() + ".PlaylistManager", 0).edit()
                .putString("STATUS", ExpandStatus.LOADING.name()).commit();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host.controller.recreate();
        host.screen = host.controller.get();
        host.screen.showDialog(3); // as the platform restores a managed dialog, which Robolectric does not
        host.settle();
        info = ShadowDialog.getLatestDialog();
        assertEquals("Sheikh", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
    }

    @Test
    public void trackInfoForAStreamShowsItsServerStatusAndSkipsAServerWithABadPage() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AtomicReference<String> page = new AtomicReference<>("7,1,12,100,5,128,Live Khutbah");
        AtomicInteger asked = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            byte[] body = ("<html><body>" + page.get() + "</body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            host.open(screenClass);
            AudioItem stream = host.audioService.getPlaylist().getItem(0);
            stream.type = AudioItem.TrackType.LIVE_STREAM;
            stream.uri = "http://127.0.0.1:" + server.getAddress().getPort();

            assertTrue(host.pick(0, 6));
            Dialog info = ShadowDialog.getLatestDialog();
            assertEquals(titles[0] + System.lineSeparator() + System.lineSeparator() + "Live Khutbah",
                    ((TextView) info.findViewById(R.id.title_text)).getText().toString());
            String status = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
            assertTrue(status, status.startsWith(host.app.getString(R.string.metadata_status_online)));
            assertTrue(status, status.contains(host.app.getString(R.string.metadata_current_listeners, 7, 5)));
            assertTrue(status, status.contains(host.app.getString(R.string.metadata_bitrate, 128)));
            info.dismiss();
            host.screen.removeDialog(2);

            page.set("not a status line");
            assertTrue(host.pick(0, 6));
            assertTrue(host.pick(0, 6)); // the server's page was bad: it is not asked again
            assertEquals(2, asked.get());
            assertEquals(titles[0], ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void ringtoneNotificationAndAlarmReachSetRingtoneServiceButNotForAStream() {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.open(screenClass);
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        for (int group = 1; group <= 3; group++) {
            assertTrue(host.pick(1, group));
            Intent sent = shadowOf(host.app).getNextStartedService();
            assertEquals(SetRingtoneService.class.getName(), sent.getComponent().getClassName());
            assertEquals(types[group - 1], sent.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
            assertEquals(titles[1], sent.<AudioItem>getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM").title);
            assertEquals(host.audioService.getPlaylist().folder, sent.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        }
        host.audioService.getPlaylist().getItem(0).type = AudioItem.TrackType.LIVE_STREAM;
        assertTrue(host.pick(0, 1));
        assertNull(shadowOf(host.app).getNextStartedService());
        assertEquals(host.app.getString(R.string.unable_to_set_live_stream, host.app.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        host.open(screenClass);
        host.menu(R.id.goto_current_track);
        assertEquals(host.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
