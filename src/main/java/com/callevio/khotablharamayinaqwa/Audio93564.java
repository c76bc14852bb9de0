/*
 * Shows one audio playlist as a scrolling list with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService. The playlist is built
 * straight from resource arrays, or, when those arrays make it expandable, it is loaded, expanded
 * and saved by Audio93564_PlaylistManager, whose results come back as broadcasts that
 * PlaylistManagerReceiver applies. Playback events return the same way: AudioServiceReceiver
 * updates the seek bar, time labels, title and list only while the service holds this activity's
 * playlist. Shuffle and repeat modes are kept in named shared preferences and copied onto both the
 * activity's and the service's playlist. Context menu selections are dispatched by group id to
 * sharing, setting tones after permission checks, cache commands, playback commands and a track
 * info dialog.
 */
package com.callevio.khotablharamayinaqwa;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.callevio.khotablharamayinaqwa.AudioService.PlaybackState;
import com.callevio.khotablharamayinaqwa.CacheItem.CacheState;
import com.callevio.khotablharamayinaqwa.Playlist.AdvanceReason;
import com.callevio.khotablharamayinaqwa.Playlist.ExpandMode;
import com.callevio.khotablharamayinaqwa.Playlist.PlaylistBuilder;
import com.callevio.khotablharamayinaqwa.Playlist.RepeatMode;
import com.callevio.khotablharamayinaqwa.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for every control button, and as the row-click and context-menu
 * listener handed to PlaylistAdapter in refreshTrackList. Most shared state lives in instance
 * fields that the receivers, the service connections and the lifecycle methods all read and write
 * on the main thread.
 */
public class Audio93564 extends AndromoActivity implements
                                                View.OnClickListener,
                                                PlaylistAdapter.OnTrackClickListener,
                                                PlaylistAdapter.ContextMenuListener {

    // Classes
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Registered in onStart and unregistered in onStop, so SetRingtoneService results that
         * arrive while the activity is stopped are never delivered here.
         */
        @Override
        public void onReceive(
                Context context,
                Intent intent) {

            String action = intent.getAction();

            if ("com.callevio.khotablharamayinaqwa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            }
            else if ("com.callevio.khotablharamayinaqwa.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Applies the outcome of playlist manager work. A loaded or expanded playlist replaces the
     * activity's one, a not-loaded result starts an expansion from resources, and an expansion
     * error takes the refresh spinner away.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(
                Context context,
                Intent intent) {

            String action = intent.getAction();

            if ("com.callevio.khotablharamayinaqwa.Audio93564.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: the service follows the new list
                // only when it has no playlist or holds the one the activity was showing, so a
                // different playlist the service is busy with is left alone.
                boolean restartPlayback = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist));

                // Store any values from options menu and replace playlist
                RepeatMode repeatMode = getRepeatMode();
                // Modes are read from preferences before the swap, and the loaded playlist's own
                // repeat and shuffle values are then overwritten with them, so the user's stored
                // choices win over whatever was saved with the list.
                ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands its result over through a static slot rather than through the
                // intent; null there means nothing usable came back, and the activity keeps its
                // current playlist and list.
                Playlist loadedPlaylist = Audio93564_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs after the field is replaced, so inside syncServicePlaylist the playlist
                    // field and newPlaylist are the same object when the service playlist is
                    // compared.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saving right after a load writes the mode values just applied back through
                    // the manager.
                    savePlaylist();
                    if (restartPlayback) {
                        audioService.setPlaylist(playlist);
                        // The player type index is reset to 0 whenever a playlist is handed to the
                        // service, as the other playlist hand-offs in this class also do.
                        audioService.playerTypeIndex = 0;
                    }
                    updateSeekBar();
                    // Restarts the blinking current-time label when this playlist's track is
                    // paused, so the paused look is restored after the list is swapped.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                    }
                }
            }
            else if ("com.callevio.khotablharamayinaqwa.Audio93564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so one is built from the resource arrays
                // through the manager; the outcome comes back as the expanded or error broadcast.
                expandPlaylist();
            }
            else if ("com.callevio.khotablharamayinaqwa.Audio93564.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as in the loaded case: computed from the old playlist field before it
                // is replaced.
                boolean restartPlayback = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist));

                // Store any values from options menu and replace playlist
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio93564_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Unlike the loaded case, an expanded playlist is not saved here;
                    // expandPlaylist already asks the manager to save after expanding.
                    if (restartPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerTypeIndex = 0;
                    }
                }
                // Runs whether or not a playlist came back, so the spinner started by
                // expandPlaylist always stops once expansion reports in.
                hideRefreshButton();
            }
            else if ("com.callevio.khotablharamayinaqwa.Audio93564.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            }
            else if ("com.callevio.khotablharamayinaqwa.Audio93564.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names an ExpandStatus constant; Enum.valueOf throws
                // IllegalArgumentException for any other text, so the manager must send exact
                // constant names.
                String expandStatus = intent.getStringExtra("com.callevio.khotablharamayinaqwa.PlaylistManager.extra.STATUS");
                if (expandStatus != null) {
                    switch (ExpandStatus.valueOf(expandStatus)) {
                        // Only an expansion failure clears the spinner; other error statuses leave
                        // it as it is.
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls. Every action is ignored unless the
     * service is playing this activity's playlist, so events about another playlist never touch
     * this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(
                Context context,
                Intent intent) {

            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.callevio.khotablharamayinaqwa.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.callevio.khotablharamayinaqwa.extra.STATE");
                    // Enum.valueOf throws IllegalArgumentException for an unknown name and
                    // NullPointerException when the state extra is missing, so the service must
                    // always send it with this action.
                    switch (PlaybackState.valueOf(stateName)) {
                        // A new track is being prepared: show its text, show the pause button,
                        // stop blinking and put the bar and label back to zero before any duration
                        // is known.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // updateSeekBar reads the duration and position from the service and
                        // schedules progressUpdater, which keeps the bar moving while playing.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        // Shows the play button and starts blinking the current-time label as the
                        // paused indicator.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkRunner != null) {
                                blinkRunner.start();
                            }
                            break;

                        // onStop nulls seekBar, so the view is looked up again before it is reset.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // The title is cleared only when it holds something other than the
                            // no-track text, so that default text stays visible after a stop.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;

                        default:
                            //No action
                            break;
                    }
                    // Each state change repaints every row so the playing and paused marks follow
                    // the service; recyclerView is set in onCreate, before onStart registers this
                    // receiver.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.callevio.khotablharamayinaqwa.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position defaults to 0 when the extra is absent, and the same value
                        // drives both the bar and the formatted label.
                        int seekPosition = intent.getIntExtra("com.callevio.khotablharamayinaqwa.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.callevio.khotablharamayinaqwa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Missing or empty text becomes the no-track string. Example: service stopped,
                    // title showing an error message, new text "X" arrives, so the title is set to
                    // an empty string instead of "X".
                    String nowPlayingText = intent.getStringExtra("com.callevio.khotablharamayinaqwa.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        // Don't override final status
                        if (audioService != null
                                && audioService.getState() == PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitleText(nowPlayingText);
                }
                else if ("com.callevio.khotablharamayinaqwa.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do
                }
                else if ("com.callevio.khotablharamayinaqwa.broadcast.ERROR".equals(action)) {
                    // The error text replaces the title; a broadcast without the message extra
                    // leaves the title unchanged.
                    String errorMessage = intent.getStringExtra("com.callevio.khotablharamayinaqwa.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(
                Context context,
                Intent intent) {
        }
    }

    /**
     * Reconciles each playlist item's cache record with the cached files on storage and with what
     * AudioService is doing, off the main thread. It reaches the activity through its activity
     * field rather than the outer instance, and returns whether any record changed so
     * onPostExecute knows to repaint the list.
     */
    final class CacheStatusTask extends AsyncTask {

        // Attributes
        Audio93564 activity;

        // Methods

        @Override
        protected final Object doInBackground(Object[] params) {

            // Stays false unless some cache record is changed; that result alone decides whether
            // the adapter is notified.
            boolean refresh;

            // Activity GUI needed
            if (activity.playlist != null
                    && activity.audioCacheService != null) {
                // Read once before the loop so every item is judged against the same storage and
                // resume settings.
                boolean storageAvailable = CachePreferences.isStorageAvailable();
                boolean resumeDownloads = CachePreferences.shouldResumeDownloads();

                if (activity.audioService != null) {
                    // With a different playlist in the service, currentItem is AudioItem.empty(),
                    // so the per-item match test below never selects an item of this list as
                    // current.
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Set each item's status based on queue, player and download activity
                    int itemCount = activity.playlist.size();
                    refresh = false;
                    // The loop checks isCancelled on every step, so a cancel from onStop ends the
                    // scan between items.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record marked complete is reset when storage is unavailable or
                                // its cached file is gone. Example: complete record, storage
                                // mounted, file deleted, so setItemComplete(uri, false) runs and
                                // refresh becomes true.
                                if (cacheItem.complete
                                        && !(storageAvailable && activity.isCachedFilePresent(uri))) {
                                    activity.audioCacheService.setItemComplete(uri, false);
                                    refresh = true;
                                }

                                CacheState status = cacheItem.state;

                                // With resume enabled, queued items are restarted, skipping items
                                // that are not cacheable or are live streams; the flags match the
                                // plain download menu action.
                                if (resumeDownloads && status == CacheState.QUEUED) {
                                    if (item.isCacheable()
                                            && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri, false, false);
                                    }
                                }
                                else if ((status == CacheState.PLAYING
                                            || status == CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    // Not the item the audio service is playing, revert to stopped
                                    activity.audioCacheService.setItemStatus(uri, CacheState.STOPPED);
                                    refresh = true;
                                }
                            }
                            // The current item's record is then set from the service state, even
                            // if the step above just changed it: playing gives STREAMING or
                            // PLAYING depending on isStreaming, paused gives PAUSED, and any other
                            // state leaves it untouched.
                            if (samePlaylist && isCurrent) {
                                // Current item status is based on audioService state.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheState.STREAMING);
                                        refresh = true;
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheState.PLAYING);
                                        refresh = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without audio service, only check for missing files
                    int itemCount = activity.playlist.size();
                    refresh = false;
                    // Same missing-file check as in the branch with a service, without any status
                    // changes.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)
                                    && activity.audioCacheService.getItem(uri).complete
                                    && !(storageAvailable && activity.isCachedFilePresent(uri))) {
                                activity.audioCacheService.setItemComplete(uri, false);
                                refresh = true;
                            }
                        }
                    }
                }
            }
            else {
                refresh = false;
            }
            return new Boolean(refresh);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The cast matches the Boolean that doInBackground always returns.
            Boolean refresh = (Boolean) result;

            // The list is repainted only when something changed and the view still exists, keeping
            // idle scans from redrawing rows.
            if (!isCancelled() && refresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    // Constants

    private static final String PREFS_NAME = "com.callevio.khotablharamayinaqwa.AudioActivity";
    /**
     * Repeat and shuffle modes live in this named preferences store, separate from getPreferences,
     * which holds the list scroll position and playback state.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * The shuffle mode is stored under the key PLAYLIST_MODE; renaming either key would lose every
     * user's saved mode.
     */
    private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";

    /**
     * Group ids of context menu items; each item's id is the track position, which
     * onContextItemSelected reads back as the index.
     */
    private static final int GROUP_SET_RINGTONE_ID = 1;
    private static final int GROUP_SET_NOTIFICATION_SOUND_ID = 2;
    private static final int GROUP_SET_ALARM_SOUND_ID = 3;
    private static final int GROUP_SHARE_ID = 4;
    private static final int GROUP_TRACK_INFO_ID = 6;
    private static final int GROUP_ADD_TO_CACHE_ID = 11;
    private static final int GROUP_DOWNLOAD_ID = 12;
    private static final int GROUP_CANCEL_DOWNLOAD_ID = 13;
    private static final int GROUP_PLAY_NOW_ID = 14;
    private static final int GROUP_PLAY_NEXT_ID = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_CLEAR_CACHED_SIZE_ID = 18;
    private static final int GROUP_DELETE_FROM_CACHE_ID = 19;

    /**
     * Request codes also tell which tone to set once permission arrives; pendingRequestCode
     * carries them across the write-settings screen, which returns with
     * REQUEST_WRITE_SETTINGS_PERMISSION.
     */
    private static final int REQUEST_SET_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND_PERMISSION = 2;
    private static final int REQUEST_SET_ALARM_SOUND_PERMISSION = 3;
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled each time in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS_PENDING = 3;

    private static boolean sFirstRun = true;
    /**
     * Shared by every instance through isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Toggled by blinkRunner on each run; it is the visibility applied next to the current-time
     * label, not to the title view.
     */
    private boolean titleVisible = false;

    // Instance fields

    // Instance fields - Views

    private SeekBar seekBar;
    /**
     * View references are filled on first use by the setter helpers; trackTitleView and seekBar
     * are nulled in onStop so they are looked up again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;

    // Instance fields - Playlist
    private PlayerType playerType = PlayerType.STREAM;

    // Instance fields - GUI

    private Toast toast = null;

    // Instance fields - track info
    int trackInfoScrollY;
    /**
     * Track info dialog text is kept in fields so onSaveInstanceState can store it and
     * onPrepareDialog can fill the dialog again after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info lookup is running or about to start; onPrepareDialog starts the lookup
     * for it, and a null value there shows a failure toast instead.
     */
    AudioItem pendingInfoItem;
    /**
     * Compared by isNewStatusUrl; a live stream whose URL equals it gets empty metadata without a
     * network lookup.
     */
    volatile String lastBadStatusUrl;

    // Instance fields - system
    private int accentColor = 0xdfffffff;
    private int iconColor = 0xdfffffff;
    /**
     * Whether the options menu keeps the refresh item; set true for expandable playlists and saved
     * across recreation.
     */
    protected boolean needRefreshAction;
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Requests that track 0 start once both the service and the list are ready; onCreate sets it
     * false, and each place that acts on it resets it.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the resource arrays describe a playlist that the manager must expand; it decides
     * between loading through the manager and building directly in onCreate.
     */
    private boolean playlistIsExpandable;
    boolean showingTrackInfo;
    private int lastRotation = -1;
    /**
     * Last text passed to setTrackTitleText, kept even when the view is missing, compared against
     * the no-track string by the receivers, and saved across recreation.
     */
    private String statusText;

    // Services
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound turns true in onServiceConnected; serviceStarting marks a bindService call not
     * yet answered, so onStart does not bind twice and onStop unbinds in either case.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean cacheBound;

    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The list this activity shows; after onServiceConnected it can be the very instance the
     * service plays, so changes to one are seen by both.
     */
    private Playlist playlist;

    private CacheLoader cacheLoader;
    private CacheStatusTask cacheStatusTask;

    /**
     * -1 means not yet resolved; onCreate fills it, and it supplies the share text when no track
     * title is available.
     */
    int defaultTitleId = -1;

    /**
     * Switches for the context menu entries and the share action item; all start true, and the
     * ringtone entry still also needs telephony.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    private int toolbarSwatchColor;

    /**
     * -1 in both means no tone request is waiting; they are set before a permission prompt and
     * read when its result arrives.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
     * replays it once the refresh item is found.
     */
    private boolean refreshPending;

    // Methods - Service connectivity
    TrackInfoTask infoTask;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there, which dialog and view changes need.
     */
    private final Handler handler = new Handler();


    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(
                ComponentName name,
                IBinder service) {

            // The binder exposes the service through serviceReference, and its value is cast
            // straight to AudioService.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Now that the service is known, the seek bar can check whether it plays this playlist
            // and enable itself.
            updateSeekBar();
            if (audioService.getState() == PlaybackState.Paused) {
                if (blinkRunner != null) {
                    blinkRunner.start();
                }
            }

            // Synchronize playlists
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service without tracks takes the activity's playlist and is told not to
                    // start playing on its own.
                    if (servicePlaylist == null
                            || servicePlaylist.size() == 0) {
                        // Service playlist is uninitialized, set it to Activity's
                        audioService.setPlaylist(playlist);
                        audioService.playerTypeIndex = 0;
                        audioService.setPlayWhenReady(false);
                    }
                    else {
                        // Same playlist: the activity adopts the service's instance so both share
                        // the current index and order, and the adapter is switched to that
                        // instance too.
                        if (playlist.isSameAs(servicePlaylist)) {
                            // Replace Activity's playlist with audio service's
                            // but tell service to not start playing
                            playlist = servicePlaylist;
                            audioService.playerTypeIndex = 0;
                            audioService.setPlayWhenReady(false);
                            PlaylistAdapter adapter
                                    = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // A start asked for before the service connected happens now, from track 0,
                    // and the request is then consumed.
                    if (startProgressWhenReady) {
                        playTrackAt(0);
                        startProgressWhenReady = false;
                    }
                }
            }

            // Icons are redrawn from the stored modes after the playlists have been synced.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(
                ComponentName name) {

            // audioService itself is kept; only onDestroy clears it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(
                ComponentName name,
                IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // Asks the cache service to load the cache records stored under this activity's own
            // cache name.
            audioCacheService.requestCache("Audio93564_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(
                ComponentName name) {

            cacheBound = false;
            cacheLoader = null;
        }
    };

    @Override
    public final void onTrackSelected(int itemIndex) {

        // Negative indices are ignored, so a tap that maps to no row starts nothing.
        if (itemIndex >= 0) {
            playTrackAt(itemIndex);
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackPosition) {

        // Builds the long-press menu for one row. Each entry's id is the track position so the
        // selection handler knows the track; without a playlist or with an invalid position the
        // menu stays empty.
        if (playlist != null) {
            if (playlist.isValidIndex(trackPosition)) {
                AudioItem trackItem = playlist.getItem(trackPosition);
                if (trackItem != null) {
                    menu.setHeaderTitle(trackItem.title);
                    menu.add(GROUP_TRACK_INFO_ID, trackPosition, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    // A null item at a valid index still gets the tone and share entries, but no
                    // track info entry.
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled) {
                    // Ringtones are not available on Wifi-only devices.
                    if (hasTelephony()) {
                        menu.add(GROUP_SET_RINGTONE_ID, trackPosition, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationMenuEnabled) {
                    menu.add(GROUP_SET_NOTIFICATION_SOUND_ID, trackPosition, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(GROUP_SET_ALARM_SOUND_ID, trackPosition, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(GROUP_SHARE_ID, trackPosition, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    // Methods - helpers

    private String buildTrackLabel(AudioItem item) {
        // Builds the share text for a track: title, then artist, album and year in parentheses,
        // then the URI when shareable, all wrapped in the listening_to string. Example: title "T",
        // artist "A", year "Y", no album, so the label is "T (A, Y)"; with no title the URI alone
        // is used and the extras are skipped.
        String label;
        if (item != null) {
            label = item.title;
            if (label != null && label.length() > 0) {
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                // Only the present fields are joined, each after the first preceded by a comma and
                // space, so no empty parts or stray commas appear.
                if (hasArtist || hasAlbum || hasYear) {
                    label += " (";
                    if (hasArtist) {
                        label += artist;
                        if (hasAlbum) {
                            label += ", " + album;
                        }
                        if (hasYear) {
                            label += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        label += album;
                        if (hasYear) {
                            label += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        label += year;
                    }
                    label += ")";
                }
                if (item.hasShareableUrl()) {
                    // The label already holds the non-empty title at this point, so a space always
                    // separates it from the URI.
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.uri;
                }
            }
            else {
                // No title, fall back to the URI
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    label = item.uri;
                }
                else {
                    label = "";
                }
            }
        }
        else {
            label = "";
        }

        // Even an empty label goes through listening_to, so the result carries that string's own
        // words.
        return getString(R.string.listening_to, label);

    }

    /**
     * True only when the service exists and holds a playlist that isSameAs this one; receivers and
     * controls use it to decide whether service events and commands concern this screen.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }


    /**
     * Asks the playlist manager service to read the saved JSON playlist if it is no older than
     * maxAge milliseconds; the result arrives as the loaded or not-loaded broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.callevio.khotablharamayinaqwa.Audio93564.PlaylistManager.action.LOAD", null,
                this, Audio93564_PlaylistManager.class);
        intent.putExtra("com.callevio.khotablharamayinaqwa.PlaylistManager.extra.FILENAME", "Audio93564_playlist.json");
        intent.putExtra("com.callevio.khotablharamayinaqwa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.callevio.khotablharamayinaqwa.Audio93564.PlaylistManager.action.SAVE", null,
                this, Audio93564_PlaylistManager.class);
        intent.putExtra("com.callevio.khotablharamayinaqwa.PlaylistManager.extra.FILENAME", "Audio93564_playlist.json");
        // The manager takes the playlist from its static slot, so the slot is set before the
        // service is started.
        Audio93564_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Called by the lookup callbacks once metadata is ready. The dialog work is posted to the
     * handler so it runs on the main thread, and it swaps the progress dialog for the info dialog
     * scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS_PENDING);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        // Missing metadata, or the shared TrackMetadata.empty() instance, leaves only the title
        // and description; otherwise the song title follows a blank line. Example: title "T", song
        // "S", so the title becomes T, two line separators, then S.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            // A streamStatus of 0 is shown as offline and any other value as online, followed by
            // listener counts, peak, maximum and bitrate on separate lines.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.streamStatus != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate)))
                    .toString();
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared, so their rows are hidden when the dialog is
        // prepared.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isCachedFilePresent(String uri) {
        // False without a cache service or for a null or empty URI; otherwise it checks the file
        // at the path the cache service assigns to that URI.
        return audioCacheService != null
                && uri != null
                && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service while keeping the service on the track it already
        // plays. If the service playlist differs from the activity's and is not the same playlist
        // as newPlaylist, nothing is handed over; otherwise the playing track is found in
        // newPlaylist and made current there.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepareComparison();
                if (!audioServicePlaylist.isIdentical(playlist)) {
                    if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int trackIndex = audioServicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when the item at it is the service's
                    // current item; an index of -1 or a mismatch starts a search by reference and
                    // then by URI.
                    if (trackIndex == -1
                            || !AudioItem.isSameTrack(audioServicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem audioServiceCurrentItem = audioService.getCurrentItem();
                        if (audioServiceCurrentItem != null) {
                            // Try to find track by reference or URI
                            trackIndex = newPlaylist.indexOf(audioServiceCurrentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(audioServiceCurrentItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // When the track is not found, newPlaylist keeps its own current index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list carries the service state, so savePlaybackState later records
                // whether playback was on.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerTypeIndex = 0;
        }
    }

    private void playTrackAt(int trackPosition) {

        // Makes trackPosition current and asks the service to play it with a start intent carrying
        // the index. The track is read from the adapter, so nothing plays until the list has an
        // adapter and the service is connected.
        if (playlist != null) {
            playlist.setCurrentIndex(trackPosition);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem nextTrack = null;
        if (adapter != null) {
            nextTrack = adapter.getItem(trackPosition);
        }
        if (nextTrack != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerTypeIndex = 0;
            audioService.setPlayWhenReady(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.callevio.khotablharamayinaqwa.extra.TRACK_INDEX", trackPosition);
            startService(intent);
            // Clearing the view reference makes updateSeekBar fetch the now-playing text from the
            // service again.
            trackTitleView = null;
            // If the service is not bound yet, it is bound with the same intent and the seek bar
            // is updated later in onServiceConnected.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }


    private void setCurrentTimeText(String timeText) {
        // Looks the label up on first use and does nothing if the layout has no such view;
        // setTotalTimeText below works the same way.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Each run flips the current-time label between visible and invisible, giving the paused
     * indicator; titleVisible holds the next state to apply.
     */
    private TitleBlinker blinkRunner = new TitleBlinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Toggle
                titleVisible = !titleVisible;
            }
        }
    });

    private void stopBlinking() {
        // Leaves the label visible whichever phase the blink stopped in; nothing happens while the
        // label has not been found yet.
        if (blinkRunner != null && currentTimeView != null) {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private String getToneTypeName(int type) {
        // Maps a RingtoneManager type to the word used in toasts; any other type throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            // Polls the service position and reposts itself after 1000 ms only while playing, so
            // the loop ends by itself on pause or stop. A position of -1 shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private void updateSeekBar() {

        // Looked up on every call because onStop nulls the field and the view may belong to a new
        // layout.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The bar is enabled only while the service holds this playlist; before the track is
            // prepared it is just reset to zero.
            if (audioService != null
                    && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The bar's range equals the track duration, so progress values are positions
                    // in the same unit the service reports and seekTo accepts.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    // Seek bar is only updated while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every call. Only user drags seek, and only when the
                // service plays this playlist, though the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progressChangedValue, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progressChangedValue);
                            }
                            setCurrentTimeText(TimeFormatter.format(progressChangedValue));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                        // Nothing needed at this point.
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                        // Nothing needed at this point.
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    private boolean hasTelephony() {

        // A missing TelephonyManager counts as telephony present; only phone type NONE, as on
        // Wi-Fi-only devices, reports none.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible: pause only when playing is requested and the
        // service holds this playlist.
        boolean isPlaying = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }

        }
    }

    private void showRefreshButton() {

        // Replaces the refresh item with a progress view; before the menu exists the request waits
        // in refreshPending until onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshPending = false;
        }
        else {
            refreshPending = true;
        }
    }

    private void hideRefreshButton() {

        if (refreshMenuItem != null) {
            // Removing the action view puts the plain refresh icon back.
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshPending = false;
    }

    private boolean canWriteSettings() {

        // Before API 23 (M) there is no write-settings grant to ask for, so it counts as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private void setToneWithPermission(int requestCode, int itemIndex) {

        // Stores the request and track first, so the permission result can tell which tone to set
        // for which track. Without storage permission it asks for it, first showing a rationale
        // dialog when the platform says one is due; with permission it sets the tone at once.
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Check whether an alert explaining the permission request is needed.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Cancel request
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Request the write external storage permission.
                                    ActivityCompat.requestPermissions(Audio93564.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingRequestCode);
                                    break;
                                default:
                                    // Cancel request
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Cancel request
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else {
                // Request the write external storage permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else {

            // Permission is already available
            switch (requestCode) {
                // Permission is held already: the request code picks the tone type, and the
                // pending values are cleared right after.
                case REQUEST_SET_RINGTONE_PERMISSION:
                    setAsTone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND_PERMISSION:
                    setAsTone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND_PERMISSION:
                    setAsTone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    // No action
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void setAsTone(int itemIndex, int type) {

        // Check for external storage available.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Can write to external
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getToneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // An out-of-range index gives null and the could-not-get-item toast.
        AudioItem track = (playlist.isValidIndex(itemIndex)) ?
                playlist.getItem(itemIndex) : null;
        if (track != null) {
            if (track.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getToneTypeName(type)), Toast.LENGTH_LONG).show();
            }
            else {
                // Wifi-only devices don't have telephony
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.callevio.khotablharamayinaqwa.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.callevio.khotablharamayinaqwa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.callevio.khotablharamayinaqwa.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            }
        }
        else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }

    }

    private void refreshTrackList() {

        // Attaches the playlist to the list, creating the adapter on the first call and swapping
        // its playlist later, then scrolls to the row saved by savePlaybackState, or the top.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio93564));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0); // Default to top of list
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending start plays track 0 when the service is stopped, or paused on a different
            // playlist; a service paused on this playlist stays paused. Either way the request is
            // used up.
            if (startProgressWhenReady && playlist != null && audioService != null) {
                boolean newPlaylist = false;
                if (!playlist.isSameAs(audioService.getPlaylist())) {
                    newPlaylist = true;
                }
                if (audioService.isStopped()
                        || (audioService.isPaused()
                            && newPlaylist)) {
                    playTrackAt(0);
                }
                startProgressWhenReady = false;
            }
        }
    }

    private RepeatMode getRepeatMode() {
        // The stored name wins and defaults to OFF when unset; Enum.valueOf throws if a stored
        // name matches no constant.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY,
                            RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private ShuffleMode getShuffleMode() {
        // Same scheme as getRepeatMode, with SEQUENTIAL as the default.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE_KEY,
                            ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void savePlaybackState() {

        // Stores the first fully visible row (0 if none) and the playlist's player state and
        // current index in the activity's own preferences. Example: row 7 fully visible at the top
        // and track 3 current give listIndex 7 and currentTrack 3. Nothing is saved before
        // onCreate creates layoutManager.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor= prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    // Also save last played track number and state
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    prefsEditor.commit();
                }
            }
        }
    }

    private void setTrackTitleText(String title) {
        // statusText is updated even when the view is absent, so the text survives in the saved
        // state and in the receivers' checks.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void showToast(String message) {
        // Reuses one Toast so a new message updates the toast in place instead of stacking
        // another; null or empty messages are dropped.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void expandPlaylist() {

        // Builds a playlist with the folder path, current modes and this activity's class as
        // owner, puts it in the manager's static slot, and asks the manager to fill it from the
        // four resource arrays and save it afterwards. The result arrives as the expanded or error
        // broadcast, and the spinner runs until then.
        Intent intent = new Intent("com.callevio.khotablharamayinaqwa.Audio93564.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio93564_PlaylistManager.class);
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.path = "Audio93564/playlist_525564_550641_93564";
        builder.expandMode = ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio93564_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.callevio.khotablharamayinaqwa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio93564_track_files);
        intent.putExtra("com.callevio.khotablharamayinaqwa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio93564_track_titles);
        intent.putExtra("com.callevio.khotablharamayinaqwa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio93564_track_descriptions);
        intent.putExtra("com.callevio.khotablharamayinaqwa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio93564_track_types);
        intent.putExtra("com.callevio.khotablharamayinaqwa.PlaylistManager.extra.FILENAME", "Audio93564_playlist.json");
        intent.putExtra("com.callevio.khotablharamayinaqwa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshButton();

    }

    private void applyToolbarColors(int toolbarColor) {
        // -1 means take the primary color of the toolbar theme; an explicit color is used as the
        // accent as it is.
        if (toolbarColor == -1) {
            // Use the toolbar theme's color when none is given
            int toolbarPopupTheme = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
            if (toolbarPopupTheme != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarPopupTheme));
            }
        }
        else {
            accentColor = toolbarColor;
        }

        // The inactive icon color starts as the accent and is derived from it when a toolbar theme
        // exists; shuffle and repeat take it, while the other controls and labels take the accent.
        iconColor = accentColor;

        int toolbarPopupTheme = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
        if (toolbarPopupTheme != 0) {
            iconColor = ThemeUtils.deriveInactiveColor(ThemeUtils.getThemedContext(this, toolbarPopupTheme), accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    private void updateRepeatIcon(RepeatMode repeatMode) {
            // OFF and unknown modes use the plain icon in the inactive color; ONE_TRACK uses its
            // own icon and ALL_TRACKS the plain one, both in the accent color.
            ImageView repeatButton = ((ImageView) findViewById(R.id.indicator_repeat));
            if (repeatButton != null) {
                switch (repeatMode) {
                    case OFF:
                        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                        break;
                    case ONE_TRACK:
                        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                        repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                        break;
                    case ALL_TRACKS:
                        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                        repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                        break;
                    default:
                        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                        break;
                }
            }
    }

    private boolean isNewStatusUrl(String url) {
        // True for any non-null URL other than the one last recorded as bad, so a null URL never
        // triggers a lookup.
        return (url != null
                && !url.equals(lastBadStatusUrl));
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument;
        // dismissing the dialog goes to cancelListener instead.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private void requestWriteSettingsPermission(
            int requestCode, int trackPosition) {

        // Explains the need, then opens the system write-settings screen for this package;
        // onActivityResult continues the tone request when the permission came back granted.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackPosition;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel request
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // Open the system screen for the write settings permission.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.callevio.khotablharamayinaqwa"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                            break;
                        default:
                            // Cancel request
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancel request
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    private void updateShuffleIcon(ShuffleMode shuffleMode) {

        // SHUFFLE keeps the current drawable and only switches to the accent color; SEQUENTIAL and
        // unknown modes reset the drawable and use the inactive color.
        ImageButton shuffleButton = ((ImageButton) findViewById(R.id.indicator_shuffle));
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(RepeatMode repeatMode, String message) {

        // Applies the mode to the service and the activity's playlist, redraws the icon and stores
        // it, so getRepeatMode returns it next time; a non-empty message is shown as a toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE_KEY, repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setShuffleMode(ShuffleMode shuffleMode, String message) {

        // Turning shuffle on reorders the activity's playlist at once. The service playlist is
        // shuffled on its own unless hasSameOrder reports it already matches the activity's, and
        // with no activity playlist it is always shuffled.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Don't shuffle the same instance twice
            if (shuffleMode == ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);

        // Save the new state for later
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(SHUFFLE_MODE_KEY,
                        shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Methods - Android lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Sets up the controls and the list, restores dialog and status state, and then gets the
        // playlist: through the manager when it is busy or the playlist is expandable, otherwise
        // directly from resources.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio93564_activity_title);

        // Show controls immediately
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The controls come from a stub; NO_ID leaves the inflated root with the id from its own
        // layout, and a failed inflation hides the stub.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        // The list and its layout manager must exist before any playlist is attached, since
        // refreshTrackList and savePlaybackState use them.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultTitleId == -1) {
            defaultTitleId = DefaultTitles.getDefaultTitleId(this);
        }

        boolean hasTrackInfo;
        if (savedInstanceState != null) {
                // Reads back what onSaveInstanceState wrote; the key names must match there
                // exactly.
                showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
                lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
                pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
                // A lookup that was still running counts as having track info.
                hasTrackInfo = pendingInfoItem != null ? true : showingTrackInfo;
                trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
                trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
                trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
                trackInfoYear = savedInstanceState.getString("TrackInfoYear");
                trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
                trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
                trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
                statusText = savedInstanceState.getString("StatusText");
                if (statusText != null) {
                    setTrackTitleText(statusText);
                }
                // The StartProgressWhenActionReady key holds refreshPending.
                refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
                needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
                playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            hasTrackInfo = false;
        }

        startProgressWhenReady = false;
        // If the manager is already loading or expanding, its broadcast will bring the playlist,
        // so no new request is sent.
        if (!Audio93564_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio93564_track_types, R.array.Audio93564_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // A plain start accepts a saved playlist up to 86400000 ms, 24 hours, old; with
                // track info shown or pending the age limit sent is 0.
                long maxAge = (!showingTrackInfo
                        && !hasTrackInfo ? 86400000L : 0L);
                loadPlaylist(maxAge);
            }
            else {
                // A non-expandable playlist is built synchronously from the resource arrays and
                // shown at once.
                PlaylistBuilder builder = new PlaylistBuilder(this);
                builder.path = "Audio93564/playlist_525564_550641_93564";
                builder = builder.fromResources(this,
                        R.array.Audio93564_track_files,
                        R.array.Audio93564_track_titles,
                        R.array.Audio93564_track_descriptions,
                        R.array.Audio93564_track_types);
                builder.expandMode = ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshTrackList();

            }
        }
        else {

            // After recreation these flags come from the bundle; on a fresh start they are
            // computed from the resource arrays.
            if (savedInstanceState == null) {
                playlistIsExpandable = needRefreshAction = Playlist.isExpandable(this,
                        R.array.Audio93564_track_types, R.array.Audio93564_track_files);
            }

            // An expansion already in progress gets its spinner back.
            if (Audio93564_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }

        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the toolbar theme's color until onToolbarSwatchReady
        // supplies one.
        applyToolbarColors(-1);

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio93564_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Share becomes an always-visible action when enabled. The refresh item is kept only when
        // needRefreshAction is set, and its reference is what showRefreshButton and
        // hideRefreshButton act on.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshButton();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the submenu entries that match the stored modes each time the menu opens, so they
        // follow changes made with the icon buttons.
        MenuItem m = menu.findItem(R.id.shuffle_mode);
        if (m != null) {
            SubMenu s = m.getSubMenu();
            if (s != null) {
                MenuItem item = s.findItem(
                        getShuffleMode() == ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        m = menu.findItem(R.id.repeat_mode);
        if (m != null) {
            SubMenu s = m.getSubMenu();
            if (s != null) {
                MenuItem item;
                switch (getRepeatMode()) {
                    case OFF:
                        item = s.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        item = s.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        item = s.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        item = s.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onStart() {

        // Binds to AudioService, registers the three receivers and refreshes the seek bar.
        // Receivers are created only when null, so each registration pairs with one unregister in
        // onStop.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // serviceStarting blocks a second bind while the first is still pending.
        if (!serviceBound
                && !serviceStarting) {
            serviceStarting = true;
            Intent startIntent = new Intent("com.callevio.khotablharamayinaqwa.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.callevio.khotablharamayinaqwa.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callevio.khotablharamayinaqwa.broadcast.STATE_CHANGED");
            filter.addAction("com.callevio.khotablharamayinaqwa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.callevio.khotablharamayinaqwa.broadcast.POSITION_CHANGED");
            filter.addAction("com.callevio.khotablharamayinaqwa.broadcast.TRACK_CHANGED");
            filter.addAction("com.callevio.khotablharamayinaqwa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.callevio.khotablharamayinaqwa.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.callevio.khotablharamayinaqwa.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter audioListManagerFilter = new IntentFilter("com.callevio.khotablharamayinaqwa.Audio93564.PlaylistManager.broadcast.PLAYLIST_LOADED");
            audioListManagerFilter.addAction("com.callevio.khotablharamayinaqwa.Audio93564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            audioListManagerFilter.addAction("com.callevio.khotablharamayinaqwa.Audio93564.PlaylistManager.broadcast.PLAYLIST_SAVED");
            audioListManagerFilter.addAction("com.callevio.khotablharamayinaqwa.Audio93564.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            audioListManagerFilter.addAction("com.callevio.khotablharamayinaqwa.Audio93564.PlaylistManager.broadcast.ERROR");
            audioListManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, audioListManagerFilter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Saves the scroll position and playback state each time the activity leaves the front.
        savePlaybackState();

        retainedInstance = false;
    }

    @Override
    protected void onStop() {

        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if (playlistIsExpandable
                && !Audio93564_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling the status task makes its loop stop at the next isCancelled check.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbinds even if the connection has not completed yet, since bindService was already
        // called.
        if (serviceBound || serviceStarting) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the next start looks these views up again.
        trackTitleView = null;

        seekBar = null;

        hideRefreshButton();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // A running info lookup is cancelled so its callback does not post to a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean consumed;

        // Share prefers the service's now-playing text and shareable URI; without a prepared
        // service it uses the activity's current item, and as a last resort the default title.
        switch (item.getItemId()) {
            case R.id.share:
                String title = "";
                if (audioService != null
                        && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null
                            && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null
                            && serviceItem.hasShareableUrl()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        // Title with URI appended
                        title += serviceItem.uri;
                    }
                }
                else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    title = buildTrackLabel(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, DefaultTitles.getDefaultTitle(this, defaultTitleId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(sendIntent);
                consumed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                consumed = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                // Shuffle items return false, so the menu also passes them to the superclass
                // handler.
                consumed = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat choices apply only with a playlist; without one the item passes to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    consumed = true;
                    break;
                }
                consumed = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    consumed = true;
                    break;
                }
                consumed = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                    break;
                }
                consumed = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            default:
                consumed = false;
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back after a stop, an expandable playlist is fetched again: EXPANDED status
        // starts a new expansion, SAVED loads the saved copy up to 24 hours old.
        if (playlistIsExpandable) {
            AdManager.refresh();
            ExpandStatus expandStatus = Audio93564_PlaylistManager
                    .getStatus(this);
            if (expandStatus == ExpandStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (expandStatus == ExpandStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // Every key written here is read back in onCreate; the scroll position is saved only when
        // the info dialog and its scroll view exist.
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadStatusUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        // Dialogs are created once and reused; their content is filled in onPrepareDialog, which
        // is why the info view is kept in trackInfoView.
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(
                                    DialogInterface dialog,
                                    int id) {

                                // Closing the dialog either way clears showingTrackInfo, so
                                // onPrepareDialog no longer fills it and the saved state records
                                // it as closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {

                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_PROGRESS_PENDING:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        // Cancelling the progress dialog stops the running lookup and forgets its
                        // track.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_PROGRESS_PENDING);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);
        // The info dialog shows each field's heading, line and text only when the field is
        // non-empty. The progress dialog starts the lookup for pendingInfoItem: stream metadata
        // for live streams, tags from the packaged asset or downloaded data otherwise.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after the dialog has laid out
                        // its content.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_PROGRESS_PENDING) {
            AudioItem infoItem = pendingInfoItem;
            if (infoItem != null) {
                if (infoItem.type.isLiveStream()) {
                    // A URL already recorded as bad skips the network query and shows the info
                    // with empty metadata.
                    if (isNewStatusUrl(infoItem.uri)) {
                        pendingInfoItem = infoItem;
                        Audio93564StreamStatusListener callback = new Audio93564StreamStatusListener(this, infoItem);
                        MetadataLookupTask metadataTask = new MetadataLookupTask(callback);
                        infoTask = metadataTask;
                        metadataTask.execute(new String[]{infoItem.uri});
                    }
                    else {
                        showTrackInfo(infoItem, TrackMetadata.empty());
                    }
                }
                else {
                    pendingInfoItem = infoItem;
                    Audio93564TrackTagsCallback callback = new Audio93564TrackTagsCallback(this, infoItem);
                    if (infoItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            String uri = infoItem.uri;
                            // The asset path is the playlist folder plus the URI, or the URI alone
                            // when the folder is empty. Example: folder F and uri x.mp3 give
                            // F/x.mp3.
                            String folder = playlist != null ? playlist.folder : "Audio93564/playlist_525564_550641_93564";
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio93564UntaggedTrackInfo(this, infoItem));
                            }
                        }
                    }
                    else {
                        DownloadTrackInfoTask remoteTask = new DownloadTrackInfoTask(callback);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{infoItem.uri});
                    }
                }
            }
            else if (handler != null) {
                handler.post(new Audio93564TrackInfoFailedToast(this));
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AudioItem trackItem;

        // The item id is the track position and the group the action; unknown groups go to the
        // superclass, and known ones return true even when nothing was done.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case GROUP_SHARE_ID:
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            trackItem = playlist.getItem(index);
                            if (trackItem != null) {
                                String shareTitle = buildTrackLabel(trackItem);
                                if (shareTitle.length() == 0) {
                                    shareTitle = getString(R.string.listening_to,
                                            DefaultTitles.getDefaultTitle(this, defaultTitleId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case GROUP_SET_RINGTONE_ID:
                    if (ringtoneMenuEnabled) {
                        // From API 23 the write-settings grant is asked for first; the storage
                        // permission step follows in setToneWithPermission.
                        if (canWriteSettings()) {
                            setToneWithPermission(REQUEST_SET_RINGTONE_PERMISSION, index);
                        }
                        else {
                            // Provide settings-specific explanation prior to
                            // system request.
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE_PERMISSION, index);

                        }
                    }
                    break;
                case GROUP_SET_NOTIFICATION_SOUND_ID:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setToneWithPermission(REQUEST_SET_NOTIFICATION_SOUND_PERMISSION, index);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND_PERMISSION, index);
                        }
                    }
                    break;
                case GROUP_SET_ALARM_SOUND_ID:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setToneWithPermission(REQUEST_SET_ALARM_SOUND_PERMISSION, index);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND_PERMISSION, index);
                        }
                    }
                    break;
                case GROUP_ADD_TO_CACHE_ID:
                    if (playlist != null) {
                        trackItem = playlist.getItem(index);
                        if (trackItem != null
                                && trackItem.isCacheable()
                                && !trackItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Adding to the cache and downloading differ only in the last
                                // startDownload flag and the AUTOPLAY extra, both true when adding
                                // to the cache.
                                audioCacheService.startDownload(trackItem.uri, false, true);
                            }
                            else {
                                // Start AudioCacheService with the download request
                                Intent downloadIntent = new Intent(
                                        "com.callevio.khotablharamayinaqwa.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.callevio.khotablharamayinaqwa.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.callevio.khotablharamayinaqwa.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case GROUP_DOWNLOAD_ID:
                    if (playlist != null) {
                        trackItem = playlist.getItem(index);
                        if (trackItem != null
                                && trackItem.isCacheable()
                                && !trackItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(trackItem.uri, false, false);
                            }
                            else {
                                Intent downloadIntent = new Intent(
                                        "com.callevio.khotablharamayinaqwa.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.callevio.khotablharamayinaqwa.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.callevio.khotablharamayinaqwa.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case GROUP_CANCEL_DOWNLOAD_ID:
                    if (playlist != null && audioCacheService != null) {
                        trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                case GROUP_PLAY_NOW_ID:
                    playTrackAt(index);
                    break;
                case GROUP_PLAY_NEXT_ID:
                    playTrackAt(index);
                    break;
                case GROUP_TRACK_INFO_ID:
                    if (playlist != null) {
                        trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            pendingInfoItem = trackItem;
                            // Showing the progress dialog makes onPrepareDialog start the actual
                            // lookup for this track.
                            showDialog(DIALOG_PROGRESS_PENDING);
                        }
                    }
                    break;
                case GROUP_DELETE_FROM_CACHE_ID:
                    if (playlist != null) {
                        trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(trackItem.uri);
                            }
                            else {
                                Intent deleteIntent = new Intent(
                                        "com.callevio.khotablharamayinaqwa.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.callevio.khotablharamayinaqwa.extra.FROM_URI", trackItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                case GROUP_CLEAR_CACHED_SIZE_ID:
                    if (audioService != null
                            && playlist != null) {
                        // Zeroes the recorded cached size of the track; when it is the service's
                        // current track of this playlist, playback first goes back to the start.
                        boolean playlistChanged = false;
                        boolean isSameTrack = (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index));
                        if (isSameTrack) {
                            audioService.playerTypeIndex = 0;
                            audioService.setPlayWhenReady(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(index), 0);
                            }
                            playlistChanged = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(index), 0);
                            playlistChanged = true;
                        }
                        if (playlistChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the chosen row is the service's current
                        // track of this playlist.
                        boolean isSameTrack = (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index));
                        if (isSameTrack) {
                            audioService.playerTypeIndex = 0;
                            audioService.setPlayWhenReady(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        boolean isSameTrack = (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index));
                        if (isSameTrack) {
                            audioService.playerTypeIndex = 0;
                            audioService.setPlayWhenReady(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    protected boolean isParentReachable() {

        // Reachability is decided by the shared ParentChecker for this activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                   Intent data) {

        // Modify Settings result for current context menu group
        switch (requestCode) {
            // Back from the write-settings screen: with the grant, the stored tone request
            // continues to the storage permission step; without it the request is dropped.
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setToneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    // Cancel request
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        // A grant sets the tone for the stored track, while a denial does nothing; the pending
        // values are cleared afterwards in every case.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsTone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION_SOUND_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsTone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_ALARM_SOUND_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsTone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        // A swatch of -1 means none; otherwise the controls bar takes it as background before the
        // toolbar color sets the accent.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(toolbarColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onClick(View view) {

        if (view != null) {
            int id = view.getId();
            // Play hands the activity's playlist to the service and plays its current index, or 0
            // without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerTypeIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.callevio.khotablharamayinaqwa.extra.TRACK_INDEX",
                        playlist != null ? (playlist.getCurrentIndex()) : 0);
                    intent.putExtra("com.callevio.khotablharamayinaqwa.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this list, previous and next are service commands;
                // otherwise only the activity's current index moves and the list repaints, with
                // nothing played.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(
                            audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(
                            audioService.getNextAction(),
                            null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF, each step with a toast.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycle through off, one track and all tracks
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }
}
