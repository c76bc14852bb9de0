package com.callevio.khotablharamayinaqwa;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.IOException;

/**
 * The playback service every audio screen binds to.
 * Plays the current item of the playlist a screen hands it on a MediaPlayer (assets through their
 * file descriptor under the playlist's folder, other tracks by URI), takes play, pause, stop, previous
 * and next as started intents and broadcasts each change of state, track, position and now-playing text.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Only Playing and Paused have a prepared player; isPrepared relies on this.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PACKAGE = "com.callevio.khotablharamayinaqwa.";
    private static final String ACTION = PACKAGE + "audio.action.";
    private static final String EXTRA = PACKAGE + "extra.";

    /** Set by the screens (always 0); not read by playback. */
    public int playerTypeIndex;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // The index is -1 when the extra is absent; play() then starts from index 0.
            play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            step(false, Playlist.AdvanceReason.MANUAL);
        } else if (getNextAction().equals(action)) {
            step(true, Playlist.AdvanceReason.MANUAL);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it until a
        // new command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    /** Keeps this instance; the track playing goes on until a new one is asked for. */
    public void setPlaylist(Playlist p) {
        playlist = p;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The screens pass false on every reconnect: the service plays only when asked, so nothing changes. */
    public void setPlayWhenReady(boolean playWhenReady) {
    }

    public PlaybackState getState() {
        return state;
    }

    /**
     * This guards every direct player call below: outside Playing and Paused, position and
     * duration return -1 and seekTo does nothing.
     */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while the current track comes from the network rather than the app's assets. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (isPrepared()) {
            player.seekTo(ms);
            sendBroadcast(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", ms));
        }
    }

    /** Title, then album, artist and year where known; the no_track text when nothing is current. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        StringBuilder text = new StringBuilder();
        // Parts are joined in this order with " - ", and null or empty ones are skipped. For
        // example, title "A", empty album and artist "B" give "A - B".
        for (String part : new String[] { currentItem.title, currentItem.album, currentItem.artist, currentItem.year }) {
            if (!TextUtils.isEmpty(part)) {
                text.append(text.length() > 0 ? " - " : "").append(part);
            }
        }
        return text.toString();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no playlist these getters report sequential order with repeat off, and
        // setRepeatMode does nothing.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode m) {
        if (playlist != null) {
            playlist.repeatMode = m;
        }
    }

    // Resumes the paused track when it is the one asked for, else starts the track at index.
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // Resumes only when paused on the requested index with the same track still current;
        // otherwise the track restarts from the beginning.
        if (state == PlaybackState.Paused && playlist.isCurrentIndex(index)
                && AudioItem.isSameTrack(currentItem, playlist.getCurrentItem())) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // Any invalid index, including -1, falls back to the first track.
        playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : 0);
        startTrack();
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // stopSelf ends the started service; screens still bound keep it alive until they unbind.
        stopSelf();
    }

    // Moves through the playlist as its shuffle and repeat modes say and plays the track reached.
    private void step(boolean forward, Playlist.AdvanceReason reason) {
        // With no playlist, startTrack finds no item and stops.
        if (playlist != null) {
            if (forward) {
                playlist.advance(reason);
            } else {
                playlist.previous();
            }
        }
        startTrack();
    }

    // Plays the playlist's current item from the start; stops when there is none.
    private void startTrack() {
        releasePlayer();
        currentItem = playlist != null ? playlist.getCurrentItem() : null;
        // TRACK_CHANGED is sent even when nothing is current, so screens also see the end of the
        // list.
        sendBroadcast(broadcast("TRACK_CHANGED"));
        if (currentItem == null) {
            setState(PlaybackState.Stopped);
            broadcastNowPlayingText();
            return;
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // Asset uris are relative to the playlist folder: folder "a" and uri "b.mp3" open
                // "a/b.mp3".
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // setDataSource has already taken the descriptor, so it can be closed here.
                fd.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Preparing asynchronously keeps network streams off the main thread; onPrepared
            // starts playback.
            player.prepareAsync();
        } catch (IOException e) {
            // fail() leaves the state Stopped, so the return skips Preparing.
            fail();
            return;
        }
        // onPrepared is called back later through the main looper, so Preparing is always set
        // before Playing.
        setState(PlaybackState.Preparing);
        broadcastNowPlayingText();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The COMPLETION reason tells the playlist the track ended on its own rather than by the
        // user.
        step(true, Playlist.AdvanceReason.COMPLETION);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion
        // and skip to the next track.
        return true;
    }

    private void fail() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // currentItem is still set here, so the message names the track that failed.
        sendBroadcast(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.unable_to_play_track, getNowPlayingText())));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * The state is mirrored into the playlist's playerState and broadcast by name together with
     * playerTypeIndex.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        sendBroadcast(broadcast("STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerTypeIndex));
    }

    private void broadcastNowPlayingText() {
        sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    /**
     * Actions take the form PACKAGE + "broadcast." + name, e.g.
     * "com.callevio.khotablharamayinaqwa.broadcast.ERROR".
     */
    private static Intent broadcast(String name) {
        return new Intent(PACKAGE + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
    }
}
