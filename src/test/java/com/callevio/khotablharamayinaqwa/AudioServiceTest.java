/*
 * Drives AudioService under Robolectric with ShadowMediaPlayer, which reports every source as 1000
 * ms long, so idling the main looper for 1000 ms plays a track to its end. Each test sends actions
 * through onStartCommand as the screens do. It then checks the playlist's current index, the
 * service's state and the exact sequence of broadcasts, condensed by broadcasts() into short
 * texts.
 */
package com.callevio.khotablharamayinaqwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.callevio.khotablharamayinaqwa.";
    /**
     * The only remote track; the failure test attaches an exception to this data source.
     */
    private static final String REMOTE = "http://127.0.0.1/remote.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // A duration of 1000 ms and no preparation delay, so preparing completes as soon as the
        // main looper is idled.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = "Audio93560/playlist_525564_550641_93560";
        // Parallel arrays of files, titles, descriptions and types: two asset tracks, and one
        // remote file at index 2.
        playlist = builder.addTracks(new String[] { "track1.wav", "track2.wav", REMOTE },
                new String[] { "One", "Two", "Three" }, new String[] { "", "", "" },
                new String[] { "ASSET", "ASSET", "REMOTE_FILE" }).build();
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
    }

    // Starts the service with an action as the screens do and lets the player run its posted work.
    private void send(String action, int trackIndex) {
        service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", trackIndex), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The broadcasts sent since the last call, as "NAME=extra" texts; clears them.
    private List<String> broadcasts() {
        List<String> texts = new ArrayList<>();
        // Each broadcast becomes its name after the prefix, plus "=" and the first present value
        // of SEEK_POSITION, STATE, NOW_PLAYING_TEXT or ERROR_MESSAGE, e.g. "POSITION_CHANGED=400"
        // or "STATE_CHANGED=Paused".
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            String name = i.getAction().substring((P + "broadcast.").length());
            String extra = i.getStringExtra(P + "extra.STATE");
            for (String key : new String[] { "NOW_PLAYING_TEXT", "ERROR_MESSAGE" }) {
                // Keeps the first non-null string extra; later keys are read only while it is
                // still null.
                extra = extra != null ? extra : i.getStringExtra(P + "extra." + key);
            }
            texts.add(name + (i.hasExtra(P + "extra.SEEK_POSITION")
                    ? "=" + i.getIntExtra(P + "extra.SEEK_POSITION", -1) : extra != null ? "=" + extra : ""));
        }
        // Clearing makes each call return only what was sent after the previous call.
        shadowOf(app).clearBroadcastIntents();
        return texts;
    }

    @Test
    public void playingAScreenTrackBroadcastsPreparingPlayingAndItsText() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = "Audio93560/playlist_525564_550641_93560";
        playlist = builder.fromResources(app, R.array.Audio93560_track_files, R.array.Audio93560_track_titles,
                R.array.Audio93560_track_descriptions, R.array.Audio93560_track_types).build();
        playlist.getItem(1).artist = "Artist";
        playlist.getItem(1).year = "2020";
        service.setPlaylist(playlist);
        // Before anything plays, the now-playing text is the no-track string.
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());

        send(service.getPlayAction(), 1);
        // Play emits a track change, then Preparing, then the text joining title, artist and year
        // with " - ", then Playing.
        assertEquals(List.of("TRACK_CHANGED", "STATE_CHANGED=Preparing",
                "NOW_PLAYING_TEXT_CHANGED=Track 2 - Artist - 2020", "STATE_CHANGED=Playing"), broadcasts());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        assertEquals(1000, service.getDuration());
        assertEquals(playlist.getItem(1), service.getCurrentItem());
    }

    @Test
    public void pauseResumeSeekAndStopActOnThePlayer() {
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), 0);
        // Seeking while paused broadcasts the new position, and resuming keeps it at 400.
        service.seekTo(400);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(400, service.getCurrentPosition());
        send(service.getPlayAction(), 0);
        assertEquals(List.of("TRACK_CHANGED", "STATE_CHANGED=Preparing", "NOW_PLAYING_TEXT_CHANGED=One",
                "STATE_CHANGED=Playing", "STATE_CHANGED=Paused", "POSITION_CHANGED=400",
                "STATE_CHANGED=Playing"), broadcasts());
        assertEquals(400, service.getCurrentPosition());

        send(service.getStopAction(), 0);
        assertEquals(List.of("STATE_CHANGED=Stopped"), broadcasts());
        // After stop there is no position or duration, both reported as -1, and a seek sends
        // nothing.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());
        service.seekTo(300);
        assertEquals(List.of(), broadcasts());
    }

    @Test
    public void nextPreviousAndCompletionFollowTheRepeatMode() {
        send(service.getPlayAction(), 2);
        send(service.getPreviousAction(), 0);
        // Previous from index 2 gives 1; the two nexts then reach 2 and run past the end.
        assertEquals(1, playlist.getCurrentIndex());
        send(service.getNextAction(), 0);
        send(service.getNextAction(), 0); // repeat off: past the end nothing is current
        assertNull(service.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        send(service.getNextAction(), 0);
        // With ALL_TRACKS, next from the last index, 2, wraps to 0.
        assertEquals(0, playlist.getCurrentIndex());
        // Previous from 0 wraps back to index 2, so the completion below moves to track One again.
        send(service.getPreviousAction(), 0);
        broadcasts();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000)); // completes the last track
        assertEquals("One", service.getNowPlayingText());
        assertEquals(List.of("TRACK_CHANGED", "STATE_CHANGED=Preparing", "NOW_PLAYING_TEXT_CHANGED=One",
                "STATE_CHANGED=Playing"), broadcasts());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getNextAction(), 0); // a step asked for leaves the track
        assertEquals(1, playlist.getCurrentIndex());
        broadcasts();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000)); // its end plays it again
        assertEquals(List.of("TRACK_CHANGED", "STATE_CHANGED=Preparing", "NOW_PLAYING_TEXT_CHANGED=Two",
                "STATE_CHANGED=Playing"), broadcasts());
        // The replay restarts Two with the same four broadcasts as a fresh play.
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        send(service.getPreviousAction(), 0);
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 2);
        broadcasts();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // With repeat off, the end of the last track stops playback and resets the text to
        // no-track, with no Preparing step.
        assertEquals(List.of("TRACK_CHANGED", "STATE_CHANGED=Stopped",
                "NOW_PLAYING_TEXT_CHANGED=" + app.getString(R.string.no_track)), broadcasts());
    }

    @Test
    public void shuffleFollowsThePlaylistsOrder() {
        // Six remote tracks with null descriptions; the media info provider from setUp still gives
        // each one 1000 ms.
        playlist = new Playlist.PlaylistBuilder(app).addTracks(new String[] { "a", "b", "c", "d", "e", "f" },
                new String[] { "a", "b", "c", "d", "e", "f" }, new String[6],
                new String[] { "REMOTE_FILE", "REMOTE_FILE", "REMOTE_FILE", "REMOTE_FILE", "REMOTE_FILE",
                        "REMOTE_FILE" }).build();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(3);
        // Shuffling with index 3 current fixes an order, and advancing MANUAL until the index is
        // -1 records it, starting at 3.
        playlist.shuffle();
        List<Integer> expected = new ArrayList<>();
        do {
            expected.add(playlist.getCurrentIndex());
            playlist.advance(Playlist.AdvanceReason.MANUAL);
        } while (playlist.getCurrentIndex() != -1);
        // The playlist is handed over after the walk, so the service must follow the same stored
        // order from index 3.
        service.setPlaylist(playlist);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        List<Integer> played = new ArrayList<>();
        send(service.getPlayAction(), 3);
        while (service.getCurrentItem() != null) {
            played.add(playlist.indexOf(service.getCurrentItem()));
            // Each 1000 ms of idling completes the current track and moves to the next in the
            // order, or to none after the last.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        }
        // Six entries means the order visits each track once.
        assertEquals(6, expected.size());
        assertEquals(expected, played);
    }

    @Test
    public void aTrackThatFailsBroadcastsErrorAndStops() {
        // Preparing the remote source throws this IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("unreachable"));
        send(service.getPlayAction(), 2);
        // The failed prepare goes straight to Stopped with no Preparing or Playing, and the error
        // names the track's title.
        assertEquals(List.of("TRACK_CHANGED", "STATE_CHANGED=Stopped", "ERROR=" + app.getString(
                R.string.unable_to_play_track, "Three")), broadcasts());
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(1000, 0);
        // The player reports an I/O error 5 ms into playback.
        failing.scheduleErrorAtOffset(5, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.setMediaInfoProvider(source -> failing);
        send(service.getPlayAction(), 0);
        // Idling 10 ms passes that offset, and the last broadcast is the error naming track One.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        List<String> sent = broadcasts();
        assertEquals("ERROR=" + app.getString(R.string.unable_to_play_track, "One"), sent.get(sent.size() - 1));
    }
}
