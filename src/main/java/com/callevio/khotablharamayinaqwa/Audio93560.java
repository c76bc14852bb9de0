/*
 * Shows one fixed audio playlist as a scrolling list with playback controls, and drives playback
 * through a bound AudioService. The playlist is built directly from resource arrays, or, when
 * those arrays describe an expandable playlist, it is loaded or expanded by
 * Audio93560_PlaylistManager, which answers by broadcast to PlaylistManagerReceiver. onStart binds
 * the service and registers the receivers, and onStop undoes both and saves the playlist. Shuffle
 * and repeat modes live in shared preferences and are pushed to both the local and the service
 * playlist. Context-menu actions chain through permission prompts before setting ringtones, and
 * run async lookups behind two managed dialogs to show track details.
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
 * Receives control-button clicks, row taps and row context-menu requests from PlaylistAdapter, and
 * turns them into intents for AudioService or into changes on the local playlist. Most state is
 * kept in plain fields, so every callback is expected to run on the UI thread.
 */
public class Audio93560 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sDefaultEnabled = true;
    /**
     * Shared by every instance and built once in the static block. isParentReachable asks it, with
     * the style name "material", whether this screen can navigate up to a parent.
     */
    private static AndromoActivity.ParentChecker parentReachability;

    /**
     * Last swatch colour reported for the toolbar, used as the background of the music controls
     * bar.
     */
    private int toolbarColor;
    /**
     * Holds the last text given to setTrackTitle even while the title view is missing, so it can
     * be saved in the bundle and compared against the no_track string.
     */
    private String statusText;

    /**
     * Set when the service connects and cleared only in onDestroy, so it can still hold a
     * reference after a disconnect; always null-check it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound is true only between onServiceConnected and a disconnect or unbind.
     * serviceBindRequested is set before bindService, so a second onStart before the connection
     * arrives does not bind twice, and onStop unbinds when either flag is set.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;

    /**
     * Filled in by cacheServiceConnection. When audioCacheService is null, the cache actions in
     * the context menu fall back to starting AudioCacheService with an intent.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * Each receiver is created and registered in onStart only when its field is null, and set back
     * to null after unregistering in onStop. This pairing keeps registrations from stacking up.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheStatusTask cacheStatusTask;

    /**
     * Root view of the track-info dialog, inflated once in onCreateDialog. onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * These fields hold what the track-info dialog shows. All of them go into the saved-state
     * bundle, so the dialog can be rebuilt with the same text after a configuration change.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while the progress dialog is up. It is saved under
     * "GettingTrackInfo", and a non-null value on restore means a dialog was showing.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup task. It is cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask trackInfoTask;

    /**
     * When a live stream's uri equals this value, the status lookup is skipped and empty metadata
     * is shown straight away. volatile makes a write from a background thread visible to the UI
     * thread.
     */
    volatile String lastBadStatusUrl;

    /**
     * True when the resource arrays describe a playlist that needs expanding. It decides whether
     * onCreate loads through the manager, whether onStop saves to file, and whether onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection starts playback at track 0 and then
     * clears the flag.
     */
    private boolean refreshPending;
    private boolean retainingConfig;

    /**
     * The list and its layout manager are created in onCreate. Many methods call
     * recyclerView.getAdapter() without a null check on the view, so they rely on onCreate having
     * run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, kept only when needRefreshAction is set. Its action view is swapped for
     * a progress layout while expansion runs.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set when a spinner was asked for before the options menu existed. onCreateOptionsMenu then
     * shows it, and the value is kept across recreation in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu. It is true for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog is meant to be visible. Its OK and cancel handlers clear
     * it, so a restored activity does not show the dialog again after it was dismissed.
     */
    boolean showingTrackInfo;

    /**
     * The activity's own playlist. It may be replaced by the service's instance when both describe
     * the same list, so that index changes made by the service show up in the adapter.
     */
    private Playlist playlist;
    private CacheLoader cacheLoader;

    /**
     * View references are looked up lazily and cached. onStop clears seekBar and trackTitleView,
     * so the next start looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means the default title id has not been resolved yet. onCreate fills it from
     * DefaultTitles, and the share actions use it as the fallback text.
     */
    int defaultTitleId = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is reused, so a new message replaces the one showing instead of queuing
     * behind it.
     */
    private Toast toast = null;

    /**
     * Starting tint colours, which applyThemeColors replaces. Primary tints the active controls
     * and time text, and secondary tints the shuffle and repeat indicators when they are off.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    static {
        parentReachability = new AndromoActivity.ParentChecker();
    }

    /**
     * Each flag gates one context-menu or options-menu entry together with its handler. A disabled
     * handler still reports the item as handled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped on each blinker tick, so the current-time text alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed, so posts run on the UI thread. Lookup callbacks
     * use it to reach dialogs and fields safely.
     */
    private final Handler handler = new Handler();

    /**
     * Builds share text for a track: its title, then album, artist and year in parentheses, then a
     * shareable uri. For example, title "Song", album "B" and artist "A" with no year and no
     * shareable url give "Song (B, A)", which is then wrapped in the listening_to format. A null
     * track still passes an empty string through that format.
     */
    private String buildNowPlayingText(AudioItem currentTrack) {
        String nowPlayingText = "";
        boolean hasAlbum, hasArtist, hasYear;

        if (currentTrack != null) {
            String metaTitle = currentTrack.title;
            // With no title, the uri alone is used, and no metadata or shareable-url suffix is
            // added.
            if (metaTitle == null || metaTitle.length() <= 0) {
                String uri = currentTrack.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = currentTrack.uri;
                }
            } else {
                nowPlayingText = metaTitle;
                String metaAlbum = currentTrack.album;
                String metaArtist = currentTrack.artist;
                String metaYear = currentTrack.year;

                hasAlbum = metaAlbum != null && metaAlbum.length() > 0;
                hasArtist = metaArtist != null && metaArtist.length() > 0;
                hasYear = metaYear != null && metaYear.length() > 0;

                // The parenthesised part appears only when at least one of the three fields is
                // present. Inside it the fields keep the order album, artist, year, separated by
                // ", ". Artist only gives "(A)".
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += " (";
                    if (hasAlbum) {
                        nowPlayingText += metaAlbum;
                        if (hasArtist) {
                            nowPlayingText += ", " + metaArtist;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + metaYear;
                        }
                    } else {
                        if (hasArtist) {
                            nowPlayingText += metaArtist;
                            if (hasYear) {
                                nowPlayingText += ", " + metaYear;
                            }
                        } else if (hasYear) {
                            nowPlayingText += metaYear;
                        }
                    }
                    nowPlayingText += ")";
                }
                // The uri is added after a space, so the result reads, for example, "Song (B, A) "
                // followed by the uri.
                if (currentTrack.hasShareableUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += currentTrack.uri;
                }
            }
        }

        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * A request code of 1, 2 or 3 and the row position wait here while a permission prompt or the
     * settings screen is open. -1 means nothing is pending, and every outcome resets both values.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * Second step of the ringtone chain, after write-settings access. If storage permission is
     * already granted, setAsRingtone runs at once with the ringtone type for the code. Otherwise
     * the request goes to the system, possibly after a rationale dialog, and
     * onRequestPermissionsResult finishes the work using the stored code and position.
     */
    private void requestStoragePermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog passes this one listener to both buttons, so
                                // the button is told apart by which.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored code rather than the parameter, so the
                                        // result arrives under the same code that
                                        // onRequestPermissionsResult maps to a ringtone type.
                                        ActivityCompat.requestPermissions(Audio93560.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Dismissing with back or by touching outside also drops the pending
                            // request, so a later result cannot act on a stale position.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                // No rationale is needed, so the system prompt is shown directly and the answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // permission granted
            switch (requestCode) {
                // Codes 1, 2 and 3 mean ringtone, notification sound and alarm sound. The same
                // mapping is used in onContextItemSelected and onRequestPermissionsResult.
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist file, passing the largest age
     * in milliseconds it may accept. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the second makes the receiver expand the playlist from
     * resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent(
                "com.callevio.khotablharamayinaqwa.Audio93560.PlaylistManager.action.LOAD",
                null,
                this,
                Audio93560_PlaylistManager.class);
        loadIntent.putExtra(
                "com.callevio.khotablharamayinaqwa.PlaylistManager.extra.FILENAME",
                "Audio93560_playlist.json");
        loadIntent.putExtra(
                "com.callevio.khotablharamayinaqwa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Finishes a track-info lookup. The task and pending item are cleared first, and then, on the
     * UI thread through the handler, the progress dialog (3) is removed and the info dialog (2) is
     * shown. Posting lets this run from a lookup callback on any thread.
     */
    void showTrackInfo(final AudioItem trackItem, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        final Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // The check against TrackMetadata.empty() compares references, so only that
                    // shared instance or null takes this branch. An empty shoutcast string makes
                    // onPrepareDialog hide the stream-status section.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String separator = System.getProperty("line.separator");
                        // A non-empty song title is put under the track title after a blank line,
                        // for example "Radio One", an empty line, then "Some Song".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = trackItem.title + separator + separator +
                                    metadata.getSongTitle();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }
                        // Builds the stream-status block one line at a time: online or offline
                        // from streamStatus being non-zero, then current and unique listeners,
                        // peak listeners, maximum listeners and bitrate.
                        trackInfoShoutcast = (metadata.streamStatus != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline)) + separator +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) + separator +
                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    }
                    // Artist, album and year are emptied so their rows stay hidden. The scroll
                    // offset is reset so the dialog opens at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Only SHUFFLE tints the indicator with the primary colour. Every other mode puts back the
     * default shuffle icon with the secondary tint. A layout without the indicator is skipped.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorView =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    indicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    // fall through
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode everywhere: the local playlist, the service's playlist, the
     * indicator, the stored preference and an optional toast. The service list is shuffled only
     * when its order differs from the local one. When both are the same object, as after
     * onServiceConnected adopts the service's playlist, this keeps it from being shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                serviceList.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    boolean shouldShuffle = playlist != null
                            ? !serviceList.hasSameOrder(playlist)
                            : true;
                    if (shouldShuffle) {
                        serviceList.shuffle();
                    }
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Shuffle and repeat share this preferences file under separate keys. commit writes
        // synchronously, so a loadShuffleMode right after sees the new value.
        SharedPreferences prefs =
                getSharedPreferences(
                        "com.callevio.khotablharamayinaqwa.AudioActivity",
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu paths pass null and get no toast. Indicator clicks pass a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads the stored shuffle mode, which defaults to SEQUENTIAL when never saved. valueOf throws
     * IllegalArgumentException if the stored name is not a constant. The fallback chain below runs
     * only when no preferences object is returned.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs =
                getSharedPreferences(
                        "com.callevio.khotablharamayinaqwa.AudioActivity",
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * ONE_TRACK and ALL_TRACKS show their icons tinted primary. OFF, and any other value, shows
     * the plain repeat icon tinted secondary.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service first and then to the local playlist, redraws the
     * indicator, stores it under REPEAT_MODE and optionally shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs =
                getSharedPreferences(
                        "com.callevio.khotablharamayinaqwa.AudioActivity",
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same lookup as loadShuffleMode, defaulting to OFF. An unknown stored name makes valueOf
     * throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs =
                getSharedPreferences(
                        "com.callevio.khotablharamayinaqwa.AudioActivity",
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Both buttons get the same click listener, so callers switch on the button id. The cancel
     * listener handles back presses and outside touches, which reach neither button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service reports playing
     * and holds this playlist, so while the service plays another playlist the play button stays
     * visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playBtnVisible = !isPlaying || !isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playBtnVisible) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playBtnVisible) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * False for a null url and for the url remembered in lastBadStatusUrl, so a stream listed
     * there is not looked up again.
     */
    private boolean isNewStatusUrl(String url) {
        return url != null && !url.equals(lastBadStatusUrl);
    }

    /**
     * False while the cache service is not connected or the uri is empty. Otherwise it checks
     * whether a file exists at the path the cache service gives for the uri.
     */
    private boolean cacheFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Empty or null messages are ignored. Later calls replace the text of the toast already
     * showing.
     */
    private void showToast(String message) {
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

    /**
     * First step of the ringtone chain on devices that need write-settings access. OK opens the
     * system write-settings screen for this package with request code 50, and onActivityResult
     * continues with the storage-permission step. Any other answer, or a cancel, clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent manageWriteIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                manageWriteIntent.setData(Uri.parse(
                                        "package:com.callevio.khotablharamayinaqwa"));
                                startActivityForResult(manageWriteIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Works out the primary colour and tints the controls. -1 means no swatch, and the primary
     * colour then comes from the toolbar theme style when that attribute resolves to a non-zero
     * style. The secondary colour starts equal to the primary and is replaced by an inactive
     * variant derived from the same style. The locals below shadow the cached playButton and
     * pauseButton fields and leave them unchanged.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int styleResId = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
            if (styleResId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, styleResId));
            }
        } else {
            primaryColor = swatchColor;
        }
        secondaryColor = primaryColor;
        int styleResId = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
        if (styleResId != 0) {
            secondaryColor = ThemeUtils.deriveInactiveColor(ThemeUtils.getThemedContext(this, styleResId), primaryColor);
        }

        // playback controls
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the
     * position is a valid index, and that the item is not a live stream. The ringtone type also
     * needs telephony. Only then is SetRingtoneService started with the item, the playlist folder
     * and the type. Each failed check shows a long toast instead.
     */
    private void setAsRingtone(final int position, final int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position)
                        ? playlist.getItem(position)
                        : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // A missing phone service blocks only TYPE_RINGTONE. Notification and
                        // alarm sounds can still be set.
                        if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.callevio.khotablharamayinaqwa.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.callevio.khotablharamayinaqwa.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.callevio.khotablharamayinaqwa.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the view once and caches it. Does nothing when the layout has no total-time view.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Moves the local cursor to the position, then starts the service playing that index with this
     * playlist. The item comes from the adapter and only confirms that the row exists.
     * trackTitleView is cleared so that the next updateSeekBar takes the title from the service
     * again. When the service is not bound yet, binding is requested and onServiceConnected
     * updates the seek bar. Without a service, nothing plays.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null
                ? adapter.getItem(position)
                : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // Player type 0 and play-when-ready false are set on every handover to the service
                // in this class before an action intent is sent.
                audioService.playerTypeIndex = 0;
                audioService.setPlayWhenReady(false);
                Intent startIntent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                startIntent.putExtra("com.callevio.khotablharamayinaqwa.extra.TRACK_INDEX", position);
                startService(startIntent);
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Refreshes the seek bar and current-time text, and re-posts itself one second later only
     * while the service reports playing, so pausing ends the loop. A position of -1 shows "0:00".
     * With no service or no seek bar it stops without re-posting.
     */
    private final Runnable progressUpdater = new Runnable() {
        public void run() {
            int position;

            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Maps the three RingtoneManager types to display strings for toasts. Any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        String typeLabel = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeLabel;
    }

    /**
     * statusText is stored before the view lookup, so the text survives in the bundle even when
     * the title view is absent.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A descriptor
     * playlist carrying the path, automatic expansion, the stored shuffle and repeat modes and
     * this class's name is set as the manager's current playlist before the service is started.
     * The intent adds the resource array ids, the file name, and a flag to save once expansion is
     * done. The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.callevio.khotablharamayinaqwa.Audio93560.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio93560_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder =
        new Playlist.PlaylistBuilder(this);
        builder.path = "Audio93560/playlist_525564_550641_93560";
        builder.expandMode =
                Playlist.ExpandMode.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        builder.shuffleMode = shuffleMode;

        final Playlist.RepeatMode repeatMode = loadRepeatMode();
        builder.repeatMode = repeatMode;

        builder.ownerClassName = getClass().getName();

        Audio93560_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra(
                "com.callevio.khotablharamayinaqwa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio93560_track_files);
        expandIntent.putExtra(
                "com.callevio.khotablharamayinaqwa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio93560_track_titles);
        expandIntent.putExtra(
                "com.callevio.khotablharamayinaqwa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio93560_track_descriptions);
        expandIntent.putExtra(
                "com.callevio.khotablharamayinaqwa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio93560_track_types);
        expandIntent.putExtra(
                "com.callevio.khotablharamayinaqwa.PlaylistManager.extra.FILENAME",
                "Audio93560_playlist.json");
        expandIntent.putExtra(
                "com.callevio.khotablharamayinaqwa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        showRefreshSpinner();
    }

    /**
     * Attaches a PlaylistAdapter the first time and afterwards only swaps its playlist. It then
     * scrolls back to the saved first visible row. When a refresh is pending and the service is
     * stopped, or paused on another playlist, playback starts at track 0. Without a service the
     * pending flag stays set for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter;
            adapter = recyclerView.getAdapter();
            if (adapter == null) {
                adapter = new PlaylistAdapter(this,
                        this, this,
                        playlist, R.layout.audio_list_row_audio93560);
                recyclerView.setAdapter(adapter);
            } else {
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    ((PlaylistAdapter) adapter).setPlaylist(playlist);
                }
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int index = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (refreshPending && playlist != null && audioService != null) {
                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible), together with the
     * playlist's player state and current index, to this activity's own preferences. refreshList
     * reads the row back as "listIndex".
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString(
                                "playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist that isSameAs the local one, whether or not it is
     * actually playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Each tick flips the current-time view between visible and invisible. It is started when
     * playback is paused, and stopped on Playing, Stopped and Preparing, with the view forced
     * visible again.
     */
    private final TitleBlinker blinker = new TitleBlinker(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * On connect, the service reference is taken from the binder and the UI is synced. An empty
     * service playlist gets the local one. A matching service playlist replaces the local
     * reference, so both sides share one object and the adapter shows the service's index. A
     * pending refresh then starts track 0, and both indicators are redrawn from the stored modes.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // The blinker starts from the service's state even when the service is on a different
            // playlist.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerTypeIndex = 0;
                    audioService.setPlayWhenReady(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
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
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag changes. audioService keeps its old reference, and onStop still
            // unbinds because serviceBindRequested may be set.
            serviceBound = false;
        }
    };

    /**
     * On connect, keeps the cache service and asks it for the cache file "Audio93560_cache.dat". A
     * disconnect clears the flag and the loader but keeps the service reference.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.requestCache("Audio93560_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Looks up the seek bar again on every call. It is enabled only while the service holds this
     * playlist. When a track is prepared, the maximum becomes the duration and the progress, both
     * time labels and the title are filled in, and the progress loop starts if playing. A seek
     * listener that acts only on user drags is installed each time. In every other case the bar is
     * disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only while no title view is cached,
                    // which is why playTrack and onStop clear trackTitleView.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Seeks the service only while it still holds this playlist. The time label
                // follows the drag either way, and changes made by code are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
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
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands the current playlist to the manager as its current playlist and then asks it to save
     * to the playlist file. The resulting PLAYLIST_SAVED broadcast triggers no action in
     * PlaylistManagerReceiver.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent(
                "com.callevio.khotablharamayinaqwa.Audio93560.PlaylistManager.action.SAVE",
                null,
                this, Audio93560_PlaylistManager.class);
        intent.putExtra(
                "com.callevio.khotablharamayinaqwa.PlaylistManager.extra.FILENAME",
                "Audio93560_playlist.json");
        Audio93560_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands a newly loaded playlist to the service, keeping the track the service is on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The comparisons below run after Playlist.prepareComparison.
                Playlist.prepareComparison();
                // Callers set the playlist field to newPlaylist before calling, so this compares
                // the service's list with the new one. An identical list skips the index
                // carry-over, and only the player state is copied.
                if (!servicePlaylist.isIdentical(playlist)) {
                    // When the service is playing some unrelated playlist, it keeps that playlist
                    // and nothing is handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept unless it is -1 or no longer points at the item
                    // actually playing. In that case the playing item is searched for in the new
                    // list, first as an item and then by uri. For example, index -1 with the
                    // playing item found at 5 in the new list sets index 5.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is still -1, or out of range, leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state into the new list whenever the service had a
                // playlist, even when no index was carried over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerTypeIndex = 0;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Each entry uses its group id as the action and the row position as its item id, and
     * onContextItemSelected decodes both. Track info is offered only for a non-null item, and the
     * ringtone entry only on devices with telephony. An invalid position adds no entries.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio93560_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the screens this activity may navigate up to, read from the
     * activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission. The permission is checked directly rather than read from
     * resultCode. When granted, the stored code and position move on to the storage-permission
     * step. Otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            // if canWrite() then pendingRequestCode/Position should be valid
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    requestStoragePermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the local playlist to the service and resumes at its current index, or 0 when
     * there is no playlist. Pause and stop just send their action intents. Previous and next go to
     * the service only when it holds this playlist. Otherwise they move the local cursor and
     * redraw the list without starting playback. Shuffle toggles between its two modes, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Unlike playTrack, play-when-ready is left unchanged here.
                audioService.setPlaylist(playlist);
                audioService.playerTypeIndex = 0;
                Intent startIntent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                startIntent.putExtra(
                        "com.callevio.khotablharamayinaqwa.extra.TRACK_INDEX",
                        playlist != null
                            ? playlist.getCurrentIndex()
                            : 0);
                startIntent.putExtra(
                        "com.callevio.khotablharamayinaqwa.extra.PLAYER_TYPE",
                        0);
                startService(startIntent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // When the service is on another playlist, only the highlighted row moves, so the next
            // play click starts from the new index.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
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
            final Playlist.RepeatMode repeatMode = loadRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Settings.System.canWrite exists only from API 23. On older releases the write-settings step
     * is treated as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * Also true when no TelephonyManager is available, so only a reported PHONE_TYPE_NONE counts
     * as a device without a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The item id carries the row position and the group id the action. Groups 1 to 3 start the
     * ringtone chain: write-settings access if needed, then storage permission, then
     * setAsRingtone. The other groups cover share, track info, cache download, cancel and delete,
     * play, pause, stop, and restart. Every known group returns handled even when its flag is off,
     * so super sees only unknown groups.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = false;
        int position;

        position = menuItem.getItemId();
        if (position != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    handled = true;
                    break;
                case 4:
                    if (shareContextEnabled) {
                        Intent sendIntent = null;
                        // The share text falls back to the default title when the built text is
                        // empty. An intent is started only when a track was found.
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                String selectionText = buildNowPlayingText(item);
                                if (selectionText.length() == 0) {
                                    String title =
                                            DefaultTitles.getDefaultTitle(this, defaultTitleId);
                                    selectionText = getString(R.string.listening_to, title);
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, selectionText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    handled = true;
                    break;
                // Only records the item and shows the progress dialog. onPrepareDialog for id 3
                // then starts the right lookup task.
                case 6:
                    handled = true;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            pendingTrackItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 download a cacheable, non-live item and differ only in
                // autoplay: true for 11, false for 12. A connected cache service is called
                // directly. Otherwise AudioCacheService is started with a download intent.
                case 11:
                    handled = true;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            boolean itemIsCacheable = item.isCacheable();
                            if (itemIsCacheable && !item.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item.uri, false, true);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.callevio.khotablharamayinaqwa.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra(
                                            "com.callevio.khotablharamayinaqwa.extra.FROM_URI",
                                            item.uri);
                                    downloadIntent.putExtra(
                                            "com.callevio.khotablharamayinaqwa.extra.AUTOPLAY",
                                            true);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    handled = true;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            boolean itemIsCacheable = item.isCacheable();
                            if (itemIsCacheable && !item.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item.uri, false, false);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.callevio.khotablharamayinaqwa.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra(
                                            "com.callevio.khotablharamayinaqwa.extra.FROM_URI",
                                            item.uri);
                                    downloadIntent.putExtra(
                                            "com.callevio.khotablharamayinaqwa.extra.AUTOPLAY",
                                            false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs a connected cache service. Without one, nothing happens.
                case 13:
                    handled = true;
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case 14:
                    handled = true;
                    playTrack(position);
                    break;
                case 15:
                    handled = true;
                    playTrack(position);
                    break;
                // Groups 16 and 17 pause or stop only when the row is the service's current track
                // on this playlist. Any other row does nothing.
                case 16:
                    handled = true;
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisPlaylist =
                                playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrentTrack = isPlayingThisPlaylist && playlist.isCurrentIndex(position);
                        if (isPlayingThisPlaylist && isCurrentTrack) {
                            audioService.playerTypeIndex = 0;
                            audioService.setPlayWhenReady(false);
                            Intent pauseIntent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    handled = true;
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisPlaylist =
                                playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrentTrack = isPlayingThisPlaylist && playlist.isCurrentIndex(position);
                        if (isPlayingThisPlaylist && isCurrentTrack) {
                            audioService.playerTypeIndex = 0;
                            audioService.setPlayWhenReady(false);
                            Intent stopIntent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                // On the current track, playback seeks to 0. In every case the row's cached item
                // size is reset to 0 when the cache service is connected. The list is redrawn only
                // if something was changed.
                case 18:
                    handled = true;
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisPlaylist =
                                playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrentTrack = isPlayingThisPlaylist && playlist.isCurrentIndex(position);
                        boolean updated = false;
                        if (isPlayingThisPlaylist && isCurrentTrack) {
                            audioService.playerTypeIndex = 0;
                            audioService.setPlayWhenReady(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(position), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the item's cache through the bound service, or through a DELETE intent
                // when it is not connected.
                case 19:
                    handled = true;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(item.uri);
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.callevio.khotablharamayinaqwa.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra(
                                        "com.callevio.khotablharamayinaqwa.extra.FROM_URI",
                                        item.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return handled || super.onContextItemSelected(menuItem);
    }

    /**
     * Inflates the control bar into its stub and wires every control to onClick, then sets up the
     * list and restores saved state. When the manager is idle, an expandable playlist is loaded
     * from file, and any other playlist is built straight from the resource arrays and shown. When
     * the manager is busy, the restored flags are kept (or recomputed on a fresh start) and a
     * spinner is shown while expanding. Volume keys then control music, an ad is loaded, the
     * rotation is noted and the theme colours are applied.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio93560_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout rather than the
            // stub's id.
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if (controls == null) {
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never resize the RecyclerView itself, which lets it skip a full layout pass
        // on updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTitleId == -1) {
            defaultTitleId = DefaultTitles.getDefaultTitleId(this);
        }

        boolean showingDialog = false;

        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadStatusUrl = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // Either a pending lookup or a visible info dialog at save time counts as a dialog
            // being restored.
            showingDialog = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;
        if (!Audio93560_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio93560_track_types,
                    R.array.Audio93560_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // With no dialog being restored, the saved file may be up to 86400000 ms old.
                // While a dialog is restored, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !showingDialog
                        ? 86400000L
                        : 0L);
            } else {
                final Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                builder.path = "Audio93560/playlist_525564_550641_93560";

                // Builds the full playlist from the four parallel resource arrays: files, titles,
                // descriptions and track types. The stored shuffle and repeat modes are then
                // applied.
                final Playlist.PlaylistBuilder filledBuilder = builder.fromResources(this,
                        R.array.Audio93560_track_files,
                        R.array.Audio93560_track_titles,
                        R.array.Audio93560_track_descriptions,
                        R.array.Audio93560_track_types);
                filledBuilder.expandMode =
                        Playlist.ExpandMode.AUTOMATIC;
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                filledBuilder.shuffleMode = shuffleMode;

                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                filledBuilder.repeatMode = repeatMode;

                filledBuilder.ownerClassName = getClass().getName();

                playlist = filledBuilder.build();
                refreshList();
            }
        }
        else {
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio93560_track_types,
                        R.array.Audio93560_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner call only records the request here, because the menu does not exist yet.
            // onCreateOptionsMenu shows it.
            if (Audio93560_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load ad
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    private int lastRotation = -1;

    /**
     * Managed dialogs are created once per id and reused, while onPrepareDialog runs before every
     * showing. Id 2 is the track-info dialog, and its OK and cancel both clear showingTrackInfo.
     * Id 3 is an indeterminate progress dialog. Cancelling it cancels the running lookup and
     * removes the dialog, so the next showDialog(3) builds it fresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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

    /**
     * Share is pinned to the action bar when enabled. The refresh item is kept and remembered only
     * for expandable playlists, and a spinner requested earlier is shown now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
                showRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running lookup and drops the service reference. Unbinding has already happened
     * in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;

        switch (menuItem.getItemId()) {
            // Prefers the service's now-playing text when a track is prepared, treating empty text
            // or the no_track string as none, and then adds the current item's shareable uri.
            // Without a prepared service, the text is built from the local playlist's current
            // item. The default title is used when everything else is empty.
            case R.id.share:
                String selectionText = "";
                if (audioService != null && audioService.isPrepared()) {
                    selectionText = audioService.getNowPlayingText();
                    if (selectionText == null || selectionText.length() <= 0 ||
                            selectionText.equals(getString(R.string.no_track))) {
                        selectionText = "";
                    } else {
                        selectionText = getString(R.string.listening_to, selectionText);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.hasShareableUrl()) {
                        if (selectionText.length() > 0) {
                            selectionText += " ";
                        }
                        selectionText += item.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        final AudioItem nowPlaying = playlist.getCurrentItem();
                        selectionText = buildNowPlayingText(nowPlaying);
                    }
                }
                if (selectionText.length() == 0) {
                    String activityTitle = DefaultTitles.getDefaultTitle(this, defaultTitleId);
                    selectionText = getString(R.string.listening_to, activityTitle);
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, selectionText);
                startActivity(sendIntent);
                handled = true;
                break;
            // Shuffle items leave handled false, so super also receives them after the mode
            // changes.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // Repeat items act, and report handled, only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // The scroll position is saved before expansion, so refreshList can scroll back to it
            // when the expanded list arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the list position and playback cursor each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * For id 2, fills the info dialog. Each optional section (artist, album, year, stream status,
     * description) shows its heading, divider and text only when the text is non-empty, and is
     * hidden otherwise. For id 3, starts the lookup for pendingTrackItem: stream status for live
     * streams, tags from the asset file for bundled tracks, and a download lookup for remote
     * files.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText;
                TextView artistText;
                TextView albumText;
                TextView yearText;
                TextView shoutcastText;
                TextView descriptionText;

                titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                } else {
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
                albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                } else {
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
                yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                } else {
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
                shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                } else {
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
                descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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

                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog is laid out.
                            // Scrolling before layout would be clamped to the still-empty content.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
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
        else if (id == 3) {
            AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose uri equals lastBadStatusUrl skips the network lookup and
                    // shows the dialog with empty metadata.
                    if (isNewStatusUrl(item.uri)) {
                        // fetch stream status metadata
                        pendingTrackItem = item;
                        Audio93560StreamStatusListener callback = new Audio93560StreamStatusListener(this, item);
                        MetadataLookupTask streamTask = new MetadataLookupTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else {
                    // fetch audio file metadata
                    pendingTrackItem = item;
                    Audio93560TrackTagsCallback callback = new Audio93560TrackTagsCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String filename = item.uri;
                            // Builds the asset path from the playlist folder and the item's file
                            // name. For example, folder "Audio93560/playlist_525564_550641_93560"
                            // and file "a.mp3" give that folder followed by "/a.mp3". An empty
                            // folder leaves just "a.mp3".
                            String folder = playlist != null ? playlist.folder : "Audio93560/playlist_525564_550641_93560";
                            String path = folder != null && !"".equals(folder)
                                    ? folder + "/" + filename
                                    : filename;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            Handler handler = Audio93560.this.handler;
                            if (handler != null) {
                                handler.post(new Audio93560UntaggedTrackInfo(this, item));
                            }
                        }
                    } else {
                        DownloadTrackInfoTask downloadTask = new DownloadTrackInfoTask(callback);
                        trackInfoTask = downloadTask;
                        downloadTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No pending item, for example after state was lost, posts a failure toast
                // instead.
                Handler handler = this.handler;
                if (handler != null) {
                    handler.post(new Audio93560TrackInfoFailedToast(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entry that matches each stored mode before the menu opens. Any shuffle
     * mode other than SEQUENTIAL counts as on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleMenuGroup = shuffleMenu.getSubMenu();
            if (shuffleMenuGroup != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int menuId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuId = R.id.shuffle_mode_off;
                } else {
                    menuId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleItem = shuffleMenuGroup.findItem(menuId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatMenuGroup = repeatMenu.getSubMenu();
            if (repeatMenuGroup != null) {
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                int menuId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = repeatMenuGroup.findItem(menuId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 run setAsRingtone for the position saved before the prompt, and only when the
     * first result is a grant. Other codes go to super. Both pending values are cleared after
     * every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * For expandable playlists, refreshes the ad, then checks the manager's stored status.
     * EXPANDED re-runs the expansion, and SAVED reloads the file with the same age limit as
     * onCreate.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            ExpandStatus status = Audio93560_PlaylistManager.readStatus(this);
            if (status == ExpandStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == ExpandStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change. onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Uses the same keys that onCreate reads back. The dialog's scroll offset is taken from the
     * live view only while the info dialog is showing. Otherwise the last stored offset is
     * written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadStatusUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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

    /**
     * Reads the player type, then binds AudioService with a START intent when neither bound nor
     * already waiting, and registers the three receivers for this start. The final updateSeekBar
     * disables the bar until the service connects and calls it again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Intent intent;
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            intent = new Intent("com.callevio.khotablharamayinaqwa.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.callevio.khotablharamayinaqwa.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running. The result arrives later
            // in audioServiceConnection.
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioServiceReceiver.BROADCAST_STATE_CHANGED);
            filter.addAction(AudioServiceReceiver.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(AudioServiceReceiver.BROADCAST_POSITION_CHANGED);
            filter.addAction(AudioServiceReceiver.BROADCAST_TRACK_CHANGED);
            filter.addAction(AudioServiceReceiver.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(SetRingtoneReceiver.BROADCAST_RINGTONE_SET);
            filter.addAction(SetRingtoneReceiver.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(PlaylistManagerReceiver.BROADCAST_PLAYLIST_LOADED);
            filter.addAction(PlaylistManagerReceiver.BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(PlaylistManagerReceiver.BROADCAST_PLAYLIST_SAVED);
            filter.addAction(PlaylistManagerReceiver.BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(PlaylistManagerReceiver.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, so two
     * writes of the same file do not overlap. It then cancels cache reconciliation, unbinds even
     * when the bind is still pending, unregisters the receivers, forgets the cached views and
     * hides the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio93560_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * A real swatch colours the control bar's background. The text colour then becomes the primary
     * tint, and -1 makes applyThemeColors use the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * When the refresh item exists, its action view becomes the progress layout. Otherwise the
     * request is remembered in startProgressWhenReady until onCreateOptionsMenu runs.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Registered in onStart for ringtone-set and error broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        private static final String BROADCAST_RINGTONE_SET =
                "com.callevio.khotablharamayinaqwa.SetRingtoneService.RINGTONE_SET";
        private static final String BROADCAST_ERROR =
                "com.callevio.khotablharamayinaqwa.SetRingtoneService.ERROR";

        @Override
        public void onReceive(final Context context, Intent intent) {
        }
    }

    /**
     * Handles the manager's answers. A loaded or expanded playlist replaces the local one with the
     * stored modes applied, is synced to the service and shown. A load failure falls back to
     * expansion. An expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        private static final String BROADCAST_PLAYLIST_LOADED =
                "com.callevio.khotablharamayinaqwa.Audio93560.PlaylistManager.broadcast.PLAYLIST_LOADED";
        private static final String BROADCAST_PLAYLIST_NOT_LOADED =
                "com.callevio.khotablharamayinaqwa.Audio93560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        private static final String BROADCAST_PLAYLIST_SAVED =
                "com.callevio.khotablharamayinaqwa.Audio93560.PlaylistManager.broadcast.PLAYLIST_SAVED";
        private static final String BROADCAST_PLAYLIST_EXPANDED =
                "com.callevio.khotablharamayinaqwa.Audio93560.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        private static final String BROADCAST_ERROR =
                "com.callevio.khotablharamayinaqwa.Audio93560.PlaylistManager.broadcast.ERROR";

        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                boolean isPlayingThisPlaylist = true;
                // && binds tighter than ||. The flag is false when there is no service, or when
                // the service holds a non-null playlist different from the old local one. A
                // service with no playlist counts as playing this one.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    isPlayingThisPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist savedPlaylist = Audio93560_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    // Modes from preferences override whatever the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // The loaded playlist is written back to the file straight away.
                    savePlaylistToFile();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerTypeIndex = 0;
                    }
                    updateSeekBar();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            }
            else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                boolean isPlayingThisPlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    isPlayingThisPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist savedPlaylist = Audio93560_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // No save here, because the expansion intent already asked the manager to save
                    // afterwards.
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerTypeIndex = 0;
                    }
                }
                hideRefreshSpinner();
            }
            else if (!BROADCAST_PLAYLIST_SAVED.equals(action) && BROADCAST_ERROR.equals(action)) {
                String statusName = intent
                        .getStringExtra("com.callevio.khotablharamayinaqwa.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not an
                    // ExpandStatus constant. Statuses other than ERROR_EXPANDING are ignored.
                    ExpandStatus reportedStatus = ExpandStatus.valueOf(statusName);
                    switch (reportedStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist and playback in the background, and reports
     * whether any entry changed. Complete entries whose file is gone, or whose caching storage is
     * unavailable, are marked incomplete. With resume enabled, queued entries start downloading.
     * PLAYING or STREAMING entries that are not the current track are set to STOPPED. The current
     * track's entry follows the service: STREAMING or PLAYING while playing, PAUSED while paused.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio93560 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changedItem = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CachePreferences.isStorageAvailable();
                boolean resume = CachePreferences.shouldResumeDownloads();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingThisPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    boolean isCurrentTrack;
                    AudioItem item;
                    int n = activity.playlist.size();
                    String fromUri;
                    // The loop checks isCancelled on each pass, so cancelling in onStop ends it at
                    // the next item.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        fromUri = item.uri;
                        isCurrentTrack = item.matches(currentItem);
                        if (activity.audioCacheService.hasItem(fromUri)) {
                            CacheItem cacheItem =
                                    activity.audioCacheService.getItem(fromUri);
                            // an entry is no longer complete once its cached file is gone or caching is off
                            if (cacheItem.complete
                                    && !(cachingEnabled && activity.cacheFileExists(fromUri))) {
                                activity.audioCacheService.setItemComplete(fromUri, false);
                                changedItem = true;
                            }
                            CacheItem.CacheState currentCacheState = cacheItem.state;
                            if (resume && currentCacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.startDownload(item.uri, false, false);
                                }
                            }
                            else if (currentCacheState == CacheItem.CacheState.PLAYING ||
                                    currentCacheState == CacheItem.CacheState.STREAMING) {
                                if (!isPlayingThisPlaylist || !isCurrentTrack) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changedItem = true;
                                }
                            }
                        }
                        // This runs for every current item, whether or not it already had a cache
                        // entry.
                        if (isPlayingThisPlaylist && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    changedItem = true;
                                } else {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    changedItem = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                changedItem = true;
                            }
                        }
                    }
                } else {
                    // With no service, only the completeness check runs.
                    int n = activity.playlist.size();
                    String fromUri;
                    AudioItem item;
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            fromUri = item.uri;
                            if (activity.audioCacheService.hasItem(fromUri)
                                    && activity.audioCacheService.getItem(fromUri).complete
                                    && !(cachingEnabled && activity.cacheFileExists(fromUri))) {
                                activity.audioCacheService.setItemComplete(fromUri, false);
                                changedItem = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changedItem);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the task was not cancelled and some entry changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Acts only while the service holds this playlist. Broadcasts about any other playlist are
     * dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        private static final String BROADCAST_STATE_CHANGED =
                "com.callevio.khotablharamayinaqwa.broadcast.STATE_CHANGED";
        private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
                "com.callevio.khotablharamayinaqwa.broadcast.NOW_PLAYING_TEXT_CHANGED";
        private static final String BROADCAST_POSITION_CHANGED =
                "com.callevio.khotablharamayinaqwa.broadcast.POSITION_CHANGED";
        private static final String BROADCAST_TRACK_CHANGED =
                "com.callevio.khotablharamayinaqwa.broadcast.TRACK_CHANGED";
        private static final String BROADCAST_ERROR =
                "com.callevio.khotablharamayinaqwa.broadcast.ERROR";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if (BROADCAST_STATE_CHANGED.equals(action)) {
                    String stateName =
                            intent.getStringExtra("com.callevio.khotablharamayinaqwa.extra.STATE");
                    // The state name comes from the broadcast extra. A missing or unknown name
                    // makes valueOf throw.
                    AudioService.PlaybackState newState =
                            AudioService.PlaybackState.valueOf(stateName);
                    switch (newState) {
                        // Paused shows the play button and starts blinking. Playing refreshes the
                        // seek bar and stops blinking. Stopped resets progress and clears the
                        // title. Preparing shows the new title with progress at zero.
                        case Paused:
                            // Update paused symbol
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Stopped:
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
                            // The title is cleared on stop unless it already shows the no_track
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list so row icons follow playback.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.callevio.khotablharamayinaqwa.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.callevio.khotablharamayinaqwa.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. After a stop, new text is blanked unless the
                    // title already shows no_track. For example, a stop followed by a broadcast
                    // carrying the old track name leaves the title empty.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                    setTrackTitle(nowPlaying);
                } else if (!BROADCAST_TRACK_CHANGED.equals(action) && BROADCAST_ERROR.equals(action)) {
                    String description = intent.getStringExtra("com.callevio.khotablharamayinaqwa.extra.ERROR_MESSAGE");
                    if (description != null) {
                        setTrackTitle(description);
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

}
