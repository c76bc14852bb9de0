/*
 * Shows an audio playlist in a RecyclerView and controls a bound AudioService that does the actual
 * playback. The playlist is either built at once from resource arrays or, when it is expandable,
 * obtained from Audio93561_PlaylistManager, which loads a saved JSON file or expands the resources
 * and answers with broadcasts that PlaylistManagerReceiver turns into UI updates. Player changes
 * come back through AudioServiceReceiver broadcasts and a one-second progress poll. Context menu
 * entries lead to sound setting behind a two-stage permission chain, to the track info dialogs and
 * to sharing. Shuffle and repeat modes are kept in shared preferences, and onStart binds and
 * registers what onStop must unbind and unregister.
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

import java.io.File;
import java.io.IOException;

/**
 * Implements the click listener and the two PlaylistAdapter callback interfaces so that button
 * taps, row taps and row context menus from the adapter all come back to this activity, which is
 * passed to the adapter as each listener.
 */
public class Audio93561 extends AndromoActivity implements View.OnClickListener,
                 PlaylistAdapter.OnTrackClickListener,
                 PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one checker is shared by every instance of this activity; only isParentReachable
     * consults it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    static private boolean sFirstLaunch = true;

    // Member variables
    private String statusText;
    /**
     * Holds the swatch color last reported to onToolbarSwatchReady; it is only written when that
     * color is not -1, and it paints the music controls bar.
     */
    private int toolbarColor;
    /**
     * When true, the next refreshPlaylistView or service connection starts track 0 and then clears
     * the flag; onCreate resets it to false.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * The activity's own playlist. It is replaced when the playlist manager reports a loaded or
     * expanded list, and by the service's instance when onServiceConnected finds the two are the
     * same playlist.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects, so a later connection starts without a leftover
     * session.
     */
    private CacheLoader pendingCacheSession;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * onStop cancels this task and drops the reference, so a sync pass never outlives the visible
     * activity.
     */
    private CacheSyncTask cacheSyncTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private View trackInfoView;
    /**
     * Flipped on each blinker tick to alternate the current-time view between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingConfig;
    /**
     * Only set in onCreateOptionsMenu when a refresh action is wanted; while it is null,
     * showRefreshAction cannot show the spinner and records startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; saved in the instance bundle so
     * a recreated activity keeps the same menu.
     */
    private boolean needRefreshAction;
    /**
     * Remembers that the spinner was asked for before the menu existed, so onCreateOptionsMenu can
     * show it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the resource arrays describe an expandable playlist; onRestart and onStop only
     * talk to the playlist manager when it is set.
     */
    private boolean playlistExpandable;
    /**
     * The track info fields below hold the content of dialog 2 and are saved to and restored from
     * the instance bundle, so the dialog shows the same text after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; set before showDialog(3), which reads it in
     * onPrepareDialog, and cleared by showTrackInfo, by cancelling or by failure.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running lookup for dialog 3, whatever its concrete task class; it is cancelled when the
     * progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream whose uri equals this value skips the status lookup in onPrepareDialog;
     * volatile so a write made on any thread is seen by the UI thread that reads it in
     * isNewStatusUrl.
     */
    volatile String lastBadStatusUrl;
    /**
     * True while dialog 2 is meant to be on screen; onPrepareDialog only fills the dialog when it
     * is set, and the OK button or a cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * -1 means not looked up yet; onCreate fills it once, and the share paths use it for their
     * fallback title.
     */
    int defaultTitleId = -1;
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int lastRotation = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * pendingRequestCode and pendingItemIndex carry a sound request (1 ringtone, 2 notification, 3
     * alarm) and its playlist index across the settings screen, the rationale dialog and the
     * system permission prompt; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * activeColor and inactiveColor start with the same value, which applyThemeColors replaces;
     * they tint the controls and the shuffle and repeat indicators.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * These flags gate the context menu entries and the share action; this class sets them to true
     * and never changes them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;

    /**
     * Maps a RingtoneManager type to its localized name for toast messages. Any type other than
     * the three listed throws IllegalArgumentException, so callers must pass one of them and the
     * initial "?" is never returned.
     */
    private String getSoundTypeName(int soundType) {
        String name = "?";

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return name;
    }

    // Message box for checking Settings permission
    private void requestWriteSettingsPermission(int requestCode, int index) {
        // Stored so onActivityResult can pick up the same request once the system settings screen
        // returns.
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        // OK opens the system screen where the user lets this app modify settings; request code 50
        // ties its return to onActivityResult. Cancel, a negative answer or dismissing the dialog
        // clears the pending request so nothing resumes later.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri makes the settings screen open on this app's own
                                // entry and not a general list.
                                intent.setData(Uri.parse("package:com.callevio.khotablharamayinaqwa"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Clearing both values stops onActivityResult from resuming a
                                // request the user declined.
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // grantResults can be empty when the request is interrupted, so the length is
                // checked before reading element 0.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared even when permission was denied, so a stale index is never reused by a later
        // request.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Second stage of the sound setting chain, reached once writing settings is allowed. Without
     * storage permission it either explains the need first (when the system says a rationale
     * should be shown) or asks at once; with permission it maps the code to a sound type and calls
     * setAsSound directly. Example: choosing ringtone on row 4 gives handleStoragePermission(1,
     * 4), which ends in setAsSound(4, TYPE_RINGTONE).
     */
    private void handleStoragePermission(int requestCode, int index) {
        // Stored first, since the asynchronous branches below finish in listeners or in
        // onRequestPermissionsResult, which read these fields and not the parameters.
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads pendingRequestCode because the listener runs
                                        // later; the answer comes back to
                                        // onRequestPermissionsResult under that code.
                                        ActivityCompat.requestPermissions(Audio93561.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });

            } else {
                // No rationale needed, so the system prompt is shown directly and the answer
                // arrives in onRequestPermissionsResult with the same code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {
            // Permission already held: the request completes synchronously, so the switch repeats
            // the code-to-type mapping used in onRequestPermissionsResult.
            switch (requestCode) {
                case 1:
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Cleared right away because nothing asynchronous is left to resume.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Gives the service a new playlist while keeping the service's current track. When the service
     * holds a playlist that is not identical to the activity's and not the same as the new one,
     * the service is left alone, since it is playing some other list. Otherwise the track position
     * is carried into the new playlist and the service's playback state is copied onto it before
     * the hand-over.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // Called before the isIdentical and isSameAs checks below, which follow it.
                Playlist.prepareComparison();

                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Starts from the service playlist's own index; if that is -1 or no longer
                    // matches the service's current item, the item is looked up in the new
                    // playlist by item, then by uri. Example: the service index is 3 but its
                    // current item sits at 5 in the new list, so index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 ||
                            !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            index = newPlaylist.indexOf(item);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            // No current item on the service means there is no position to carry
                            // over.
                            index = -1;
                        }
                    }

                    // An invalid index such as -1 leaves the new playlist's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the service's state so views drawn from this playlist show the real
                // player state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            // Every place in this class that hands a playlist to the service also resets
            // playerTypeIndex to 0.
            audioService.playerTypeIndex = 0;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the file name and
     * a maximum age in milliseconds. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver; onCreate passes 0 or
     * 24*60*60*1000 = 86,400,000, and onRestart passes the latter.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.callevio.khotablharamayinaqwa.Audio93561.PlaylistManager.action.LOAD",
                null, this, Audio93561_PlaylistManager.class);
        intent.putExtra("com.callevio.khotablharamayinaqwa.PlaylistManager.extra.FILENAME", "Audio93561_playlist.json");
        intent.putExtra("com.callevio.khotablharamayinaqwa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Saves through the manager service; the playlist object is not put in the intent but handed
     * over through the static setCurrentPlaylist, so that call must come before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.callevio.khotablharamayinaqwa.Audio93561.PlaylistManager.action.SAVE", null,
                this, Audio93561_PlaylistManager.class);
        intent.putExtra("com.callevio.khotablharamayinaqwa.PlaylistManager.extra.FILENAME", "Audio93561_playlist.json");

        Audio93561_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Result callback for the track info lookups; it may run off the main thread, so the UI work
     * is posted to the handler. The task fields are cleared at once so no other code keeps using a
     * finished lookup. Inside the runnable the progress dialog is removed, the info fields are
     * filled and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata result) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog destroys the progress dialog, so the next showDialog(3) builds
                    // a fresh one.
                    removeDialog(3);

                    // TrackMetadata.empty() is compared by reference and treated as no result, the
                    // same as null.
                    if (result != null &&
                            result != TrackMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        // A non-empty song title is appended under the item title after a blank
                        // line, for example "Item" + separator + separator + "Song".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator +
                                    lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Builds the multi-line stream status text: online or offline from a
                        // non-zero streamStatus, then current and unique listeners, peak, maximum
                        // and bitrate, one per line.
                        trackInfoShoutcast =
                            ((result.streamStatus != 0)
                                    ? getString(R.string.metadata_status_online)
                                    : getString(R.string.metadata_status_offline)) + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners,
                                        result.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        result.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        result.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate,
                                        result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always cleared here, so onPrepareDialog hides
                    // those three sections for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new info dialog always opens scrolled to the top.
                    trackInfoScrollY = 0;

                    // Set before showDialog(2) because onPrepareDialog only fills the views while
                    // this flag is true.
                    showingTrackInfo = true;
                    showDialog(2);

                }
            });
        }
    }

    /**
     * A color of -1 means derive the active color from the primary color of the toolbar theme; any
     * other value is used as it is. If no toolbar theme is set and the color is -1, the previous
     * activeColor stays. The inactive color defaults to the active one and is derived from it when
     * a toolbar theme exists. Playback controls, title and times get the active color; shuffle and
     * repeat start inactive until their update methods run.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor =
                    ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            activeColor = color;
        }

        // Without a toolbar theme there is nothing to derive from, so both colors stay equal.
        inactiveColor = activeColor;

        int themeId = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor =
                ThemeUtils.deriveInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        // These locals shadow the fields of the same names; the cached fields are not changed
        // here.
        ImageView playButton = (ImageView) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Creates the adapter the first time and otherwise swaps the playlist into the existing one.
     * It then restores the list scroll position saved as "listIndex" by savePlaybackState and,
     * when a refresh is pending, starts track 0 if the service is stopped, or paused on a
     * different playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio93561));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences is this activity's private preference file, the same one
            // savePlaybackState writes.
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

            if (settings != null) {
                int index = settings.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (pendingPlaylistRefresh && playlist != null && audioService != null) {
                boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();

                // Example: a service paused on this same playlist is not restarted, while one
                // paused on another playlist is.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrack(0);
                }

                pendingPlaylistRefresh = false;
            }
        }
    }

    /**
     * Makes index current, takes the item from the adapter and, when both the item and the service
     * exist, hands the playlist to the service and sends its play action with TRACK_INDEX.
     * recyclerView is dereferenced without a check, so it must have been set up in onCreate.
     * Without a service only the playlist index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerTypeIndex = 0;
            audioService.setPlayWhenReady(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.callevio.khotablharamayinaqwa.extra.TRACK_INDEX", index);

            startService(intent);

            // Dropping the cached view makes updateSeekBar read the now-playing text from the
            // service again.
            trackTitleView = null;

            // When the service is not bound the bind is requested, and onServiceConnected runs
            // updateSeekBar; when it is bound the seek bar is refreshed here.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and switches to the active tint; SEQUENTIAL and any other
     * mode reset the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the active
     * tint; OFF and anything else show the plain icon in the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist, reshuffling it for SHUFFLE, then to the
     * service's playlist, then redraws the indicator, stores the mode and shows the optional
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = ((audioService != null) ? audioService.getPlaylist() : null);

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service copy is shuffled only when hasSameOrder reports a different order
                // from the activity's playlist, or when the activity has no playlist.
                boolean needShuffle =
                        ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true);

                if (needShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Stored as the enum name under "PLAYLIST_MODE" in a file shared with loadShuffleMode;
        // commit writes synchronously, so a read right after sees the new value.
        SharedPreferences settings =
            getSharedPreferences("com.callevio.khotablharamayinaqwa.AudioActivity", Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on the service and on the activity's playlist, redraws the indicator and
     * stores it under "REPEAT_MODE", the key that loadRepeatMode reads; the toast is skipped for
     * null or empty messages.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences settings =
            getSharedPreferences("com.callevio.khotablharamayinaqwa.AudioActivity", Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * a touch outside goes to the cancel listener, so callers must clean up in both.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog dialog =
                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, onClickListener)
                        .setNegativeButton(android.R.string.cancel, onClickListener)
                        .setOnCancelListener(onCancelListener)
                        .create();
        dialog.show();
    }

    /**
     * Builds share text such as "T (A, Y)" for title T, artist A, no album and year Y: the present
     * fields are joined by commas in parentheses, and a shareable uri is appended after a space.
     * With no title the uri alone is used, or an empty string; a null item also gives an empty
     * string. The result is always wrapped in the listening_to format string.
     */
    private String formatTrackTitle(AudioItem item) {
        String trackTitle = "";

        if (item != null) {
            trackTitle = item.title;

            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;

                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasYear = (trackYear != null && trackYear.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";

                    if (hasArtist) {
                        trackTitle += trackArtist;

                        if (hasAlbum) {
                            trackTitle += (", " + trackAlbum);
                        }

                        if (hasYear) {
                            trackTitle += (", " + trackYear);
                        }
                    } else if (hasAlbum) {
                        trackTitle += trackAlbum;

                        if (hasYear) {
                            trackTitle += (", " + trackYear);
                        }
                    } else if (hasYear) {
                        trackTitle += trackYear;
                    }

                    trackTitle += ")";
                }

                if (item.hasShareableUrl()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }

                    trackTitle += item.uri;
                }

            } else {
                String trackUri = item.uri;

                if (trackUri != null && trackUri.length() > 0) {
                    trackTitle = item.uri;
                } else {
                    trackTitle = "";
                }
            }
        }

        String message = getString(R.string.listening_to, trackTitle);
        return message;
    }

    /**
     * True only when the service and the playlist both exist and isSameAs matches them; the
     * receivers, seeking and prev/next use it to decide whether the service is playing this
     * screen's list.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result =
                        (audioService != null &&
                                playlist != null &&
                                playlist.isSameAs(audioService.getPlaylist()));
        return result;
    }

    /**
     * Below API 23 there is no runtime grant for writing system settings, so it always counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE rules it out.
     * The ringtone menu entry and setAsSound use this check.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Reads "REPEAT_MODE" with OFF as the default; valueOf throws for a stored name that is not a
     * RepeatMode. Since valueOf never returns null, the fallback chain below is only reached when
     * the preferences object is null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings =
            getSharedPreferences("com.callevio.khotablharamayinaqwa.AudioActivity", Context.MODE_PRIVATE);

        if (settings != null) {
            mode =
                Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same scheme as loadRepeatMode for "PLAYLIST_MODE" with SEQUENTIAL as the default; an unknown
     * stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings =
            getSharedPreferences("com.callevio.khotablharamayinaqwa.AudioActivity", Context.MODE_PRIVATE);

        if (settings != null) {
            mode =
                Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    // Status and progress-bar methods

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs on the main thread through seekBar.postDelayed and reschedules itself every
            // 1000 ms while the service is playing, so the poll ends by itself once playback
            // stops. A position of -1 shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks the seek bar up again on each call. It is enabled only while the service plays this
     * activity's playlist; when the player is prepared, its maximum, position, times and title are
     * set and the progress poll starts if playing, and before preparation the bar sits at 0. In
     * every enabled case a seek listener is installed and the play/pause buttons are updated.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();

            if (audioService != null && playingCurrentPlaylist) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // trackTitleView is null after playTrack or onStop, which is what makes the
                    // title refresh here.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getCurrentPosition();

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int dur = audioService.getDuration();

                    if (dur != -1) {
                        setTotalTimeText(TimeFormatter.format(dur));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only drags by the user seek, and only while the service still plays this
                // playlist; the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }

                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing and the service's
     * playlist is this one, play otherwise. Both buttons are looked up lazily and skipped when
     * missing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playingCurrentPlaylist =
                (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is recorded even when the view is missing, since it is saved in the bundle and
     * compared with no_track when playback stops.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Saves the first fully visible row (0 when there is none, as RecyclerView.NO_POSITION
     * reports) as "listIndex", along with the playlist's player state and current track, in the
     * activity's private preferences. commit writes synchronously, since onPause and the refresh
     * action call it just before the state may be needed again.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

            if (settings != null) {
                SharedPreferences.Editor prefsEditor = settings.edit();

                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", index);

                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager service to build the playlist from resource arrays. An empty playlist
     * carrying path, modes and owner class is handed over through the static setCurrentPlaylist
     * before startService, and the intent names the file, title, description and type arrays plus
     * the save file. With SAVE_AFTER_EXPANDING the manager also saves, and the refresh spinner
     * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.callevio.khotablharamayinaqwa.Audio93561.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio93561_PlaylistManager.class);

        // Unfilled playlist handed to the manager for expanding
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio93561/playlist_525564_550641_93561";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // The stored modes go into the new playlist, so an expanded list keeps the user's shuffle
        // and repeat choice.
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio93561_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.callevio.khotablharamayinaqwa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio93561_track_files);
        intent.putExtra("com.callevio.khotablharamayinaqwa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio93561_track_titles);
        intent.putExtra("com.callevio.khotablharamayinaqwa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio93561_track_descriptions);
        intent.putExtra("com.callevio.khotablharamayinaqwa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio93561_track_types);

        intent.putExtra("com.callevio.khotablharamayinaqwa.PlaylistManager.extra.FILENAME", "Audio93561_playlist.json");
        intent.putExtra("com.callevio.khotablharamayinaqwa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playlist manager's broadcasts. Loaded and expanded playlists replace the
     * activity's list and are pushed into the service; a failed load falls back to expanding, and
     * an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.callevio.khotablharamayinaqwa.Audio93561.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, because afterwards the
                // comparison would be made against the new list.
                boolean serviceUsingCurrentPlaylist =
                    (audioService != null &&
                        (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(Audio93561.this.playlist)));

                // The stored modes override whatever modes were saved in the file.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist =
                    Audio93561_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    Audio93561.this.playlist.repeatMode = repeatMode;
                    Audio93561.this.playlist.shuffleMode = shuffleMode;

                    applyPlaylist(Audio93561.this.playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Saves straight away so the file holds the modes just applied.
                    savePlaylist();

                    // A service that had no playlist, or was on the old one, gets the new list.
                    if (serviceUsingCurrentPlaylist) {
                        audioService.setPlaylist(Audio93561.this.playlist);
                        audioService.playerTypeIndex = 0;
                    }

                    updateSeekBar();

                    // A service left paused on this playlist gets the blinking time display at
                    // once.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.callevio.khotablharamayinaqwa.Audio93561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.callevio.khotablharamayinaqwa.Audio93561.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same hand-over as the loaded case, without savePlaylist, since expandPlaylist
                // already asked the manager to save after expanding.
                boolean serviceUsingCurrentPlaylist =
                    (audioService != null &&
                        (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(Audio93561.this.playlist)));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist expandedPlaylist =
                    Audio93561_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    Audio93561.this.playlist.repeatMode = repeatMode;
                    Audio93561.this.playlist.shuffleMode = shuffleMode;

                    applyPlaylist(Audio93561.this.playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (serviceUsingCurrentPlaylist) {
                        audioService.setPlaylist(Audio93561.this.playlist);
                        audioService.playerTypeIndex = 0;
                    }
                }

                // The spinner is hidden even when the manager reported no playlist.
                hideRefreshAction();

            } else if (!"com.callevio.khotablharamayinaqwa.Audio93561.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.callevio.khotablharamayinaqwa.Audio93561.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR broadcast reaches this branch. Its STATUS extra names an
                // ExpandStatus, and valueOf throws for any other name; only ERROR_EXPANDING hides
                // the spinner.
                String statusString =
                    intent.getStringExtra("com.callevio.khotablharamayinaqwa.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    ExpandStatus expandStatus = ExpandStatus.valueOf(statusString);

                    switch (expandStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the player UI from service broadcasts, ignoring all of them while the service plays
     * some other playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.callevio.khotablharamayinaqwa.broadcast.STATE_CHANGED".equals(action)) {
                    // The STATE extra must be present and name a PlaybackState, since valueOf
                    // throws for a missing or unknown name.
                    String value = intent.getStringExtra("com.callevio.khotablharamayinaqwa.extra.STATE");

                    switch (AudioService.PlaybackState.valueOf(value)) {
                        // A new track is loading: title from the service, pause shown, blinking
                        // stopped with the time made visible again, progress reset to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                // The blinker may have been stopped mid-cycle with the time
                                // hidden, so visibility is restored explicitly.
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;

                        // Paused shows play and starts the blinking time display.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinker != null) {
                                blinker.start();
                            }

                            break;

                        case Stopped:
                            // The seek bar may have been dropped in onStop, so it is looked up
                            // again before being reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Blanks the title unless it already shows the no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;

                        default:
                            break;
                    }

                    // Rows are redrawn so the list shows the new state; recyclerView must exist,
                    // as it does after onCreate.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.callevio.khotablharamayinaqwa.broadcast.POSITION_CHANGED".equals(action)) {
                    // Seek position pushed by the service; 0 when the extra is absent.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.callevio.khotablharamayinaqwa.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);

                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.callevio.khotablharamayinaqwa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String message =
                        intent.getStringExtra("com.callevio.khotablharamayinaqwa.extra.NOW_PLAYING_TEXT");

                    // An empty message shows no_track; a real message is blanked when the service
                    // is stopped and the title does not already show no_track, which matches the
                    // Stopped case above.
                    if (message == null || message.length() == 0) {
                        message = getString(R.string.no_track);
                    } else {
                        if (audioService != null &&
                                audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            message = "";
                        }
                    }

                    setTrackTitle(message);
                } else if (!"com.callevio.khotablharamayinaqwa.broadcast.TRACK_CHANGED".equals(action)
                        && "com.callevio.khotablharamayinaqwa.broadcast.ERROR".equals(action)) {
                    // Only the ERROR broadcast reaches this branch; a missing message leaves the
                    // title unchanged.
                    String errorMessage =
                        intent.getStringExtra("com.callevio.khotablharamayinaqwa.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * One Toast is kept and reused, so a new message replaces the text shown and does not queue
     * behind it.
     */
    private Toast toast = null;

    // Shows a non-empty message in a reused Toast
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio93561.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * With the menu item in place the refresh action becomes a progress view; otherwise the
     * request is remembered in startProgressWhenReady and carried out by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred request too, so a menu built later does not show the spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Delegates to the shared checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Audio service binding state
    private AudioService audioService;
    /**
     * serviceBound is true between onServiceConnected and a disconnect or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before any connection, so onStop unbinds even a bind
     * that has not connected yet and onStart does not bind twice.
     */
    private boolean serviceStartRequested = false;

    /**
     * Reconciles the two playlists on connect: an empty or missing service playlist receives the
     * activity's list, and a matching one replaces the activity's object, so both sides share one
     * instance and its index and order. Then a pending refresh starts track 0 and the indicators
     * are redrawn from the stored modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder trackBinder = (ServiceBinder) binder;
            audioService = (AudioService) trackBinder.serviceReference.get();
            serviceBound = true;

            // Called right after the service is known, so the seek bar and buttons reflect a
            // player that was already running.
            updateSeekBar();

            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null ||
                        servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerTypeIndex = 0;
                    audioService.setPlayWhenReady(false);
                } else {
                    boolean serviceMatchesPlaylist =
                        playlist.isSameAs(servicePlaylist);

                    if (serviceMatchesPlaylist) {
                        // Taking the service's instance means later index or shuffle changes made
                        // by the service appear in this screen's list.
                        playlist = servicePlaylist;

                        audioService.playerTypeIndex = 0;
                        audioService.setPlayWhenReady(false);

                        PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                if (pendingPlaylistRefresh) {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }

            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    // Cache binding variables
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound = false;

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // On connect the cache service is stored and asked for the cache kept under this file
            // name; a disconnect clears the bound flag and the pending session.
            String cacheKey = "Audio93561_cache.dat";

            ServiceBinder trackBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) trackBinder.serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.requestCache(cacheKey);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingCacheSession = null;
        }
    };

    /**
     * Each run flips the current-time view between visible and hidden; start and stop are called
     * from the state handling, and callers make the view visible after stop because the last run
     * may have hidden it.
     */
    private TitleBlinker blinker = new TitleBlinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Created while the activity is constructed, so it uses that thread's Looper and posted work
     * runs on the UI thread; showTrackInfo and onPrepareDialog rely on this.
     */
    private final Handler handler = new Handler();

    @Override
    protected void setContentView() {
        // Every view lookup in onCreate depends on the audio_main layout set here.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio93561_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onToolbarSwatchReady(int screenSwatchColor,
                                        int textPrimaryColor) {
        // -1 means no swatch, which leaves the controls bar color alone; the text color is passed
        // on either way, and -1 there also makes applyThemeColors derive it from the theme.
        if (screenSwatchColor != -1) {
            toolbarColor = screenSwatchColor;

            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);

            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textPrimaryColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Inflates the controls, wires the buttons and list, restores saved state and then picks the
     * playlist source. If the manager is already loading or expanding, the activity just waits for
     * its broadcasts; an expandable playlist is loaded from its saved file; any other playlist is
     * built here from resource arrays and shown at once. Volume keys, ads, rotation and theme
     * colors are set up last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio93561_activity_title);

        ViewStub vs = (ViewStub)findViewById(R.id.music_controls);

        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);

            // NO_ID keeps whatever id the inflated layout's root declares instead of giving it a
            // new one.
            vs.setInflatedId(View.NO_ID);

            View v = vs.inflate();

            if (v == null) {
                // Hides the stub when inflation yields no view, so its space stays empty.
                vs.setVisibility(View.GONE);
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The RecyclerView is used without null checks later on, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTitleId == -1) {
            defaultTitleId = DefaultTitles.getDefaultTitleId(this);
        }

        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup in progress or a dialog on screen before recreation both count as track
            // info being in progress.
            gettingTrackInfo = (gettingTrackInfoItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingPlaylistRefresh = false;

        // While the manager is busy no new load is started. For a fresh start the refresh action
        // is enabled when the resources are expandable, and the spinner is shown only for an
        // expansion, not for a load.
        if (Audio93561_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefreshAction =
                    Playlist.isExpandable(this,
                            R.array.Audio93561_track_types,
                            R.array.Audio93561_track_files);
                playlistExpandable = needRefreshAction;
            }

            if (Audio93561_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Audio93561_track_types,
                                      R.array.Audio93561_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // 0 while track info is in progress or shown, otherwise 24 * 60 * 60 * 1000 =
                // 86,400,000 ms.
                long maxAge = ((showingTrackInfo || gettingTrackInfo) ? 0 : 24 * 60 * 60 * 1000);
                loadPlaylist(maxAge);

            } else {
                // Builds the playlist from the resource arrays on the spot, with no manager
                // service involved.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio93561/playlist_525564_550641_93561";

                builder = builder.fromResources(this,
                        R.array.Audio93561_track_files,
                        R.array.Audio93561_track_titles,
                        R.array.Audio93561_track_descriptions,
                        R.array.Audio93561_track_types);

                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                refreshPlaylistView();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);

        Display display =
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Colors come from the theme until onToolbarSwatchReady passes real ones.
        applyThemeColors(-1);
    }

    @Override   
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadStatusUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override   
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause sets the flag back to false.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }   

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the audio service with its START action and player type 0 unless a bind is already
     * bound or requested, then registers the three receivers. Each receiver is created only when
     * its field is null, so a second onStart cannot register twice; onStop unregisters them and
     * nulls the fields.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;

            Intent bindIntent =
                new Intent("com.callevio.khotablharamayinaqwa.audio.action.START", null, this,
                           AudioService.class);
            bindIntent.putExtra("com.callevio.khotablharamayinaqwa.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter =
                new IntentFilter("com.callevio.khotablharamayinaqwa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.callevio.khotablharamayinaqwa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.callevio.khotablharamayinaqwa.Audio93561.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.callevio.khotablharamayinaqwa.Audio93561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.callevio.khotablharamayinaqwa.Audio93561.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.callevio.khotablharamayinaqwa.Audio93561.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.callevio.khotablharamayinaqwa.Audio93561.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes at once with a service that is already bound; before binding it only disables
        // the bar.
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saved on every pause so the list position survives leaving the screen.
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Only expandable playlists are checked: an EXPANDED status re-runs the expansion and SAVED
     * reloads with a 24-hour maximum age; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            ExpandStatus status = Audio93561_PlaylistManager.getStatus(this);

            if (status == ExpandStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == ExpandStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, that the index is valid, that the item is
     * not a live stream and, for ringtones, that the device has telephony; each failure shows a
     * long toast. On success the item, the playlist folder and the sound type go to
     * SetRingtoneService.
     */
    private void setAsSound(int index, int soundType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String message =
                getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);

            if (item != null) {
                if (item.type.isLiveStream()) {
                    String message =
                        getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(soundType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.callevio.khotablharamayinaqwa.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.callevio.khotablharamayinaqwa.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.callevio.khotablharamayinaqwa.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache sync, unbinds and unregisters everything onStart set up, and drops the cached
     * views so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio93561_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A requested but not connected bind is also released, since every bindService needs its
        // matching unbindService.
        if (serviceBound || serviceStartRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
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

        // These cached views are dropped so updateSeekBar and setTrackTitle look them up again
        // after restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels a lookup still running so its callback does not target a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;
        audioService = null;
    }

    // True if the uri is not the last one that gave bad HTML
    private boolean isNewStatusUrl(String uri) {
        // A null uri is never new, so a live stream without a uri gets an empty info dialog.
        return (uri != null && !uri.equals(lastBadStatusUrl));
    }

    // True if the cached file for the uri exists
    private boolean isCachedFileAvailable(String uri) {
        // Needs a bound cache service and a non-empty uri; the file path comes from the cache
        // service.
        return audioCacheService != null && uri != null && uri.length() > 0 &&
                new File(audioCacheService.getPath(uri)).exists();
    }

    // Track info and progress dialogs
    @Override
    protected Dialog onCreateDialog(int id) {
        // Runs once per dialog id until removeDialog: id 2 is the track info dialog built on a
        // fresh audio_track_info view kept in trackInfoView, and id 3 is an indeterminate progress
        // dialog.
        Dialog d = null;

        switch (id) {
            case 2:
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Clearing the flag stops the dialog from being restored after
                                    // recreation.
                                    showingTrackInfo = false;
                                }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                d = builder.create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the lookup and removes the
                        // dialog, so the next request builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });

                d = progressDialog;
                break;

            default:
                d = super.onCreateDialog(id);
                break;
        }

        return d;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog. For id 2 it fills the title, shows each other section only
        // when its text is non-empty and restores the scroll offset; for id 3 it starts the lookup
        // that fits the item and reports back through showTrackInfo.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (tv != null) {
                    // An empty title falls back to the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);

                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Artist, album, year, stream status and description sections each hide their
                // heading, divider and text together when the text is empty.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);

                tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);

                tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);

                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);

                tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        // Scrolling is posted so it runs after layout, when the content height
                        // that scrollTo needs is known.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem item = gettingTrackInfoItem;

            if (item != null) {
                // Live streams get a metadata lookup unless their uri is the last one known to
                // return bad status; a known-bad uri shows the info at once with empty metadata.
                if (item.type.isLiveStream()) {
                    String uri = item.uri;

                    if (isNewStatusUrl(uri)) {
                        gettingTrackInfoItem = item;
                        trackInfoTask = new MetadataLookupTask(new Audio93561StreamStatusListener(this, item));
                        ((MetadataLookupTask) trackInfoTask).execute(uri);
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    // Non-stream items read their tags from a bundled asset or, for other uris,
                    // through a download.
                    gettingTrackInfoItem = item;
                    Audio93561TrackTagsCallback listener = new Audio93561TrackTagsCallback(this, item);

                    if (item.isAsset()) {
                        trackInfoTask = new AssetInfoTask(listener);

                        try {
                            String path = item.uri;
                            // The folder is the playlist's, or the fixed playlist path when there
                            // is none, joined with "/" unless empty; folder "F" and uri "a.mp3"
                            // give "F/a.mp3".
                            String folderPath = playlist != null ? playlist.folder : "Audio93561/playlist_525564_550641_93561";

                            if (folderPath != null && !"".equals(folderPath)) {
                                path = folderPath + "/" + path;
                            }

                            // openFd throws IOException when the asset is missing or stored
                            // compressed; the catch then clears the lookup and shows the untagged
                            // info.
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            //noinspection unchecked
                            ((AssetInfoTask)trackInfoTask).execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audio93561UntaggedTrackInfo(this, item));
                            }
                        }
                    } else {
                        trackInfoTask = new DownloadTrackInfoTask(listener);
                        ((DownloadTrackInfoTask) trackInfoTask).execute(item.uri);
                    }
                }
            } else {
                // With no item to look up, a failure toast is posted in place of info.
                if (handler != null) {
                    handler.post(new Audio93561TrackInfoFailedToast(this));
                }
            }
        }
    }

    @Override   
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write settings screen: with the permission now held, the
        // stored request moves on to the storage stage, otherwise it is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        handleStoragePermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override   
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored modes, so the menu reflects choices
        // made with the indicator buttons.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();

            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = loadShuffleMode();

                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                MenuItem result =
                    shuffleMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL
                            ? R.id.shuffle_mode_off
                            : R.id.shuffle_mode_on);

                if (result != null) {
                    result.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();

            if (repeatMenu != null) {
                int result = R.id.repeat_mode_off;

                Playlist.RepeatMode mode = loadRepeatMode();

                switch (mode) {
                    case OFF:
                        result = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        result = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        result = R.id.repeat_mode_all;
                        break;

                    default:
                        result = R.id.repeat_mode_off;
                        break;
                }

                MenuItem resultItem = repeatMenu.findItem(result);

                if (resultItem != null) {
                    resultItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerTypeIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());

                    // The current index, possibly -1, is sent as it is; 0 is used only when there
                    // is no playlist.
                    int index = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.callevio.khotablharamayinaqwa.extra.TRACK_INDEX", index);
                    intent.putExtra("com.callevio.khotablharamayinaqwa.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onTrackSelected(int index) {
        // Negative positions from the adapter are ignored.
        if (index >= 0) {
            playTrack(index);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = false;        

        int index = menuItem.getItemId();

        if (index != -1) {
            handled = true;

            Intent shareIntent = null;
            int groupId = menuItem.getGroupId();

            switch (groupId) {
                // Group 11 downloads a cacheable, non-live item and autoplays it; when the cache
                // service is not bound the request goes through a DOWNLOAD intent.
                case 11: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);

                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            String uri = item.uri;

                            if (audioCacheService != null) {
                                audioCacheService.startDownload(uri, false, true);
                            } else {
                                Intent intent = new Intent("com.callevio.khotablharamayinaqwa.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.callevio.khotablharamayinaqwa.extra.FROM_URI", uri);
                                intent.putExtra("com.callevio.khotablharamayinaqwa.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }

                    break;
                }

                // Group 12 is the same download without autoplay.
                case 12: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);

                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            String uri = item.uri;

                            if (audioCacheService != null) {
                                audioCacheService.startDownload(uri, false, false);
                            } else {
                                Intent intent = new Intent("com.callevio.khotablharamayinaqwa.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.callevio.khotablharamayinaqwa.extra.FROM_URI", uri);
                                intent.putExtra("com.callevio.khotablharamayinaqwa.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    break;
                }

                // Group 13 cancels a download, and only with the cache service bound.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(index);

                        if (item != null) {
                            String uri = item.uri;
                            audioCacheService.cancelDownload(uri);
                        }
                    }

                    break;
                }

                // Group 19 deletes the cached copy, directly or through a DELETE intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);

                        if (item != null) {
                            String uri = item.uri;

                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(uri);
                            } else {
                                Intent intent = new Intent("com.callevio.khotablharamayinaqwa.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.callevio.khotablharamayinaqwa.extra.FROM_URI", uri);
                                startService(intent);
                            }
                        }
                    }

                    break;
                }

                case 14:
                case 15:
                    playTrack(index);
                    break;

                // Groups 16 and 17 pause or stop only when the row is the current track of the
                // playlist the service is playing.
                case 16:
                    if (audioService != null && playlist != null) {
                        if ((playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index))) {
                            audioService.playerTypeIndex = 0;
                            audioService.setPlayWhenReady(false);
                            startService(new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass()));
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        if ((playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index))) {
                            audioService.playerTypeIndex = 0;
                            audioService.setPlayWhenReady(false);
                            startService(new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass()));
                        }
                    }
                    break;

                // Group 18 restarts the current track from 0 and resets the cached size for the
                // row; for any other row it only resets the size when the cache service is bound.
                // The list is redrawn only if something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean needGuiUpdate = false;

                        if ((playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index))) {
                            audioService.playerTypeIndex = 0;
                            audioService.setPlayWhenReady(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(index), 0);
                            }

                            needGuiUpdate = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(index), 0);
                            needGuiUpdate = true;
                        }

                        if (needGuiUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);

                        if (item != null) {
                            // The item is stored first because onPrepareDialog for dialog 3 reads
                            // it to start the lookup.
                            gettingTrackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;

                // Groups 1 to 3 start the sound chain: settings permission first when it is
                // missing, then storage permission, then setAsSound.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }

                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }

                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }

                    break;

                case 4:
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);

                            if (item != null) {
                                String title = formatTrackTitle(item);

                                // Falls back to the default title text when formatting produced
                                // nothing.
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to,
                                            DefaultTitles.getDefaultTitle(this, defaultTitleId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }

                    break;

                default:
                    handled = super.onContextItemSelected(menuItem);
                    break;
            }

            // Started after the switch, so only the share action launches an activity.
            if (shareIntent != null) {
                startActivity(shareIntent);
            }
        } else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    @Override   
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;        

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);            

        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    @Override   
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistView can
                // restore it when the expanded list arrives.
                savePlaybackState();
                expandPlaylist();

                result = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                result = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                result = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                result = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                result = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat entries are handled only when a playlist exists; otherwise super gets
                // them.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }

                break;

            case R.id.share:
                // With a prepared service the share text is the now-playing text (skipped when it
                // is no_track) plus the current item's shareable uri; otherwise the playlist's
                // current item is formatted; an empty result falls back to the default title.
                String title = "";

                if (audioService != null && audioService.isPrepared()) {
                    String trackName = audioService.getNowPlayingText();

                    if (trackName != null &&
                            trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, trackName);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        if (currentItem.hasShareableUrl()) {
                            if (title.length() > 0) {
                                title += " ";
                            }

                            title += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = formatTrackTitle(playlist.getCurrentItem());
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to,
                            DefaultTitles.getDefaultTitle(this, defaultTitleId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);

                result = true;
                break;

            default:
                result = false;
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    // Brings the cache state of the playlist items in line with the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Brings the cache records for the playlist's items in line with storage and the player,
         * reading the activity's fields from the background thread. Each item's complete flag is
         * cleared when its file is gone or storage is unavailable; with a service, queued
         * downloads resume when allowed, stale PLAYING or STREAMING marks become STOPPED, and the
         * current item is marked PLAYING, STREAMING or PAUSED. The result tells onPostExecute
         * whether to redraw the list.
         */
        Audio93561 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both preferences are read once for the whole pass.
                boolean storageAvailable = CachePreferences.isStorageAvailable();
                boolean canDownload = CachePreferences.shouldResumeDownloads();

                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist =
                        activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, each item is compared against
                    // AudioItem.empty() instead of the service's item.
                    AudioItem currentItem =
                        playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;

                    // isCancelled is checked on every item, so cancelling from onStop ends the
                    // loop early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // A complete entry whose file is gone, or whose storage is
                                // unavailable, is marked incomplete.
                                if (cacheItem.complete && !(storageAvailable && activity.isCachedFileAvailable(uri))) {
                                    activity.audioCacheService.setItemComplete(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // Queued items resume downloading only when resuming is allowed
                                // and the item is cacheable and not a live stream.
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingCurrentPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if (playingCurrentPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the completeness check runs, since there is no player
                    // state to mirror.
                    int size = activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.hasItem(uri)
                                    && activity.audioCacheService.getItem(uri).complete
                                    && !(storageAvailable && activity.isCachedFileAvailable(uri))) {
                                activity.audioCacheService.setItemComplete(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // A cancelled task or an unchanged result leaves the list as it is.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
