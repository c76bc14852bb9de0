/*
 * Shows audio tracks and controls their playback: the tracks form a Playlist shown in a
 * RecyclerView through PlaylistAdapter, and a bound AudioService handles play, pause, stop,
 * previous and next intents. onStart binds the service and registers broadcast receivers, and
 * onStop undoes both; between them the receivers and the service connection keep the seek bar,
 * time labels, buttons and title matched to the service. An expandable playlist is loaded or
 * expanded through Audio93563_PlaylistManager, while a fixed one is built from resource arrays in
 * onCreate. Shuffle and repeat modes persist in shared preferences and are copied to the
 * activity's and the service's playlist.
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
 * The activity is its own click listener for the transport buttons, and PlaylistAdapter calls back
 * into it for row taps and row context menus. Every handler reads the shared fields below, so most
 * methods assume onCreate has already set recyclerView and layoutManager.
 */
public class Audio93563 extends AndromoActivity
                    implements View.OnClickListener,
                                PlaylistAdapter.OnTrackClickListener,
                                PlaylistAdapter.ContextMenuListener {
    /**
     * A value of -1 means the default title has not been looked up yet. onCreate resolves it once
     * through DefaultTitles, and the share actions use it to build fallback text when a track
     * yields nothing to share.
     */
    int   defaultTitleId = -1;
    private int toolbarColor;
    /**
     * Holds a ringtone, notification or alarm request while the user passes through the settings
     * and storage permission screens. A value of -1 means nothing is pending, and every path that
     * ends or abandons a request resets this field and pendingTrackIndex together.
     */
    private int   pendingRequestCode = -1;
    /**
     * The playlist index that the pending request applies to. It is kept next to
     * pendingRequestCode so that onActivityResult and onRequestPermissionsResult can finish the
     * request after the system screen returns.
     */
    private int   pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is reused by showToast, so quick repeated mode changes replace the text of
     * the toast already shown instead of queueing new ones.
     */
    private Toast toast = null;

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The last text passed to setTrackTitle. It is saved in instance state and restored in
     * onCreate, and the Stopped branches compare it against the no_track string to decide whether
     * to blank the title.
     */
    private String statusText;
    private static boolean firstRun = true;
    /**
     * Ids passed to showDialog and handled in onCreateDialog and onPrepareDialog.
     */
    static final int INFO_DIALOG = 2;
    static final int GETTING_INFO_DIALOG = 3;

    /**
     * The result code used when the system write-settings screen is opened; onActivityResult
     * matches on it.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * Codes 1 to 3 serve both as runtime-permission request codes and as selectors of the ringtone
     * type. setRingtoneWithPermission and onRequestPermissionsResult map them to TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM respectively.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;

    /**
     * Placeholder tints. applyToolbarColors replaces both from the theme or the toolbar swatch
     * before the indicators are drawn.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Becomes true only in onServiceConnected and goes false on disconnect or in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so that onStart does
     * not issue a second bind while the first is still pending. onStop clears it together with
     * serviceBound.
     */
    private boolean serviceBindRequested = false;
    /**
     * The four Allowed flags decide which entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    private AudioService audioService;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The visibility that blinkHelper applies to the current-time label on its next tick.
     */
    private boolean blinkVisible = false;

    private TextView trackTitleView;
    /**
     * The three receiver fields are non-null only between onStart and onStop; a null field tells
     * onStart to register a fresh receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader cacheLoader;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and cleared in onStop.
     */
    private Audio93563.CacheSyncTask cacheSyncTask;
    /**
     * Reconciles the cache service's records for each playlist track with the files on storage and
     * with what the audio service is playing. It returns whether any record changed so that the
     * list can be redrawn. The activity field has to be set before execute, because doInBackground
     * dereferences it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio93563 activity;

        /**
         * Runs off the main thread and only reads and writes through the playlist and the two
         * services. The loop checks isCancelled on every item, so the cancel in onStop ends the
         * walk early.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean listChanged = false;
            // With no playlist or no cache service there is nothing to reconcile, and the result
            // is false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both preferences are read once, before the loop, so every item is judged by the
                // same settings.
                boolean storageAvailable = CachePreferences.isStorageAvailable();
                boolean resumeDownloads = CachePreferences.shouldResumeDownloads();
                if (activity.audioService != null) {
                    // When the service is playing some other list, currentItem is the empty item.
                    // As a result no track here counts as the current one, and any PLAYING or
                    // STREAMING record gets reset below.
                    boolean isPlayingList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingList ?
                                                activity.audioService.getCurrentItem() :
                                                AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // The loop walks by index up to the size read above. Null items are skipped.
                    for (int j = 0; j < itemCount && ! isCancelled(); ++j) {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            // Only tracks that the cache service already knows are checked; other
                            // tracks are left untouched.
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.complete) {
                                    // A record marked complete stays complete only while storage
                                    // is available, the URL is non-empty and the cached file
                                    // exists. For example, when storage is unmounted, every
                                    // complete record in the list is flipped to incomplete and
                                    // listChanged becomes true.
                                    boolean fileFound = storageAvailable &&
                                            activity.audioCacheService != null &&
                                            url != null &&
                                            url.length() > 0 &&
                                            new File(activity.audioCacheService.getPath(url)).exists();
                                    if (!fileFound) {
                                        activity.audioCacheService.setItemComplete(url, false);
                                        listChanged = true;
                                    }
                                }
                                // The state is read from the record fetched before the
                                // completeness check, so it reflects what the service held at that
                                // moment.
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads are restarted only when the resume preference
                                // is on, and only for cacheable tracks that are not live streams.
                                // The two false flags are passed exactly as the plain cache action
                                // passes them.
                                if (resumeDownloads && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (! item.type.isLiveStream()) {
                                            activity.audioCacheService.startDownload(item.uri,
                                                    false,
                                                    false);
                                        }
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if ( ! isPlayingList || ! isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        listChanged = true;
                                    }
                                }
                            }
                            // For the service's current track the record mirrors the live state:
                            // playing while streaming becomes STREAMING, playing from a file
                            // becomes PLAYING, and paused becomes PAUSED. Any other state leaves
                            // the record as it is.
                            if (isPlayingList && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        listChanged = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        listChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                } else { // audioService not available
                    int itemCount = activity.playlist.size();
                    for (int j = 0; j < itemCount && ! isCancelled(); ++j) {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.complete) {
                                    boolean fileFound = storageAvailable &&
                                            activity.audioCacheService != null &&
                                            url != null &&
                                            url.length() > 0 &&
                                            new File(activity.audioCacheService.getPath(url)).exists();
                                    if (! fileFound) {
                                        activity.audioCacheService.setItemComplete(url, false);
                                        listChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The flag is boxed because the raw AsyncTask passes an Object to onPostExecute.
            return new Boolean(listChanged);
        }

        /**
         * Runs on the main thread, which makes it the place where the adapter may be told to
         * redraw.
         */
        @Override
        protected void onPostExecute(Object obj) {
            Boolean listChanged = (Boolean) obj;
            // The redraw is skipped when the task was cancelled or nothing changed, so an idle
            // sync costs no list rebind.
            if ( ! isCancelled() && listChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
    
    /**
     * Created when the activity is constructed. Task callbacks post their dialog work to it, so
     * that showTrackInfoDialog and the failure paths touch views on the thread that owns them.
     */
    private final Handler handler = new Handler();

    /**
     * Set in onCreate and assumed non-null by onClick, the receivers and playTrackAt, which call
     * getAdapter on it without a check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Records a refresh spinner that was asked for before the options menu existed.
     * onCreateOptionsMenu starts the spinner once refreshMenuItem is found, and the value is saved
     * across restarts.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is set for expandable playlists and
     * restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * Expandable playlists go through Audio93563_PlaylistManager for loading, saving and
     * refreshing; other playlists are built in place from resources.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or playlist view refresh starts track 0. onCreate
     * sets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Set when the framework retains a non-configuration instance, and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Null whenever the refresh item is absent from the menu. The spinner methods use that null to
     * decide whether to defer.
     */
    private	MenuItem refreshMenuItem;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio93563_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Asks the shared checker whether a parent screen can be reached, using the given style key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The track whose information is being fetched. It is saved as a Parcelable, so a rotation
     * during the fetch reopens the progress dialog, and onPrepareDialog restarts the lookup for
     * it.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running lookup. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfoDialog clears it once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream URL whose status lookup is skipped: isNewStatusUrl returns false for it, and the
     * dialog then opens with empty metadata instead of querying again.
     */
    volatile String lastBadStatusUrl;
    /**
     * True while the info dialog is up. It is saved in state so that onCreate can tell the dialog
     * is being restored, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The content view inflated for INFO_DIALOG. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The vertical scroll of the description, saved on rotation and reapplied in onPrepareDialog
     * after layout.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the info dialog. Each one is saved and restored individually, and an empty or
     * null value hides its section.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
           trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /**
     * Builds share text for one track as "title (artist, album, year)", followed by the URL when
     * the track has a shareable one. Example: title "Song", artist "A", no album, year "2001"
     * gives "Song (A, 2001)". A track with no title falls back to its URI, or to an empty string.
     * Whatever the result, it is formatted into the listening_to string, so the return value is
     * the formatted resource text even for a null item.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String trackTitle = item.title;

            // A title is needed before any artist, album or year is added; otherwise only the URI
            // is used.
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;

                boolean trackHasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean trackHasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean trackHasYear = trackYear != null && trackYear.length() > 0;

                text = trackTitle;
                // The parentheses are added only when at least one of the three parts exists. The
                // parts appear in the order artist, album, year and are joined by ", ", with the
                // first one present leading.
                if (trackHasArtist || trackHasAlbum || trackHasYear) {
                    text = text + " (";
                    if (trackHasArtist) {
                        text = text + trackArtist;
                        if (trackHasAlbum) {
                            text = text + ", " + trackAlbum;
                        }
                        if (trackHasYear) {
                            text = text + ", " + trackYear;
                        }
                    } else if (trackHasAlbum) {
                        text = text + trackAlbum;
                        if (trackHasYear) {
                            text = text + ", " + trackYear;
                        }
                    } else if (trackHasYear) {
                        text = text + trackYear;
                    }
                    text = text + ")";
                }
                // The URL is separated from the title part by one space.
                if (item.hasShareableUrl()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                // Without a title, the URI stands in as the whole text, and no metadata is added.
                String trackUrl = item.uri;
                boolean trackHasUrl = trackUrl != null && trackUrl.length() > 0;
                if (trackHasUrl) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        }
        // The built text is passed as the format argument of listening_to.
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Handles the return from the system write-settings screen opened by
     * ensureWriteSettingsPermission. If the permission was granted and a request is pending, that
     * request continues into the storage-permission step; if it was not granted, the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
    	    if (canWriteSettings()) {
    	        // Both halves of the pending request must be set; a missing one means there is
    	        // nothing to resume.
    	        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
    	            setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
    	        }
    	    } else {
            // Without the permission, the saved request is cleared so that a later grant does not
            // act on a stale track index.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    	}
    	// The base class still receives every result, including this one.
    	super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }

    /**
     * Dispatches the transport and indicator buttons by view id. Play, pause and stop act only
     * when the service is bound. Previous and next either steer the service or, when the service
     * is on another list, move this activity's own cursor.
     */
    @Override
    public void onClick(View v) {
        // A null view is ignored.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // The service is given this activity's playlist before the play intent is sent, so
                // the TRACK_INDEX extra refers to this list. The index is the playlist's current
                // index, or 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    // playerTypeIndex and the PLAYER_TYPE extra are both set to 0, matching the
                    // binding intent sent in onStart.
                    audioService.playerTypeIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int savedTrackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.callevio.khotablharamayinaqwa.extra.TRACK_INDEX", savedTrackIndex);
                    intent.putExtra("com.callevio.khotablharamayinaqwa.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                // Pause and stop are sent as started-service intents built from the action strings
                // that the service reports, not as direct method calls.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this list, the service moves to the previous track
                // itself. Otherwise only the local cursor moves and the rows are redrawn, with
                // nothing starting to play.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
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
                // Next mirrors previous. The local advance is tagged MANUAL so that the playlist
                // can tell it apart from a track ending on its own.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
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
                // The shuffle button toggles between the two modes and announces the new state in
                // a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a
                // toast at each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF :
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK :
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS :
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default :
                        break;
                }
            }
        }
    }

    /**
     * Receives the playlist manager's broadcasts. A loaded or expanded list replaces the
     * activity's playlist, takes on the persisted modes, is synced into the service and redrawn. A
     * failed load falls back to expanding from resources, and an expansion error stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // LOADED: the list read back from the saved file.
            if ("com.callevio.khotablharamayinaqwa.Audio93563.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The check is made before the playlist field is replaced. A service with no
                // playlist at all also counts as playing this list, so the new list is handed to
                // it.
                boolean isPlayingThisList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The modes come from preferences, not from the loaded file, so the user's current
                // shuffle and repeat settings win over whatever was saved with the list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the result over through a static field rather than through the
                // intent.
                Playlist loadedPlaylist = Audio93563_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The sync runs while playlist still holds the old list, because
                    // syncServicePlaylist compares the service list against that old one to decide
                    // whether to carry the current track across.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the list straight back through the manager with the modes just
                    // applied.
                    savePlaylist();

                    // The service adopts the new list object only when it was already playing this
                    // list or had none.
                    if (isPlayingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerTypeIndex = 0;
                    }
                    // Refreshes the seek bar against the new list. A paused service playing this
                    // list resumes the blinking time label.
                    updateSeekBar();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.callevio.khotablharamayinaqwa.Audio93563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // NOT_LOADED: with no usable saved copy, the list is rebuilt from resources and
                // the network by expanding.
                expandPlaylist();
            } else if ("com.callevio.khotablharamayinaqwa.Audio93563.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // EXPANDED follows the same steps as LOADED but skips the explicit save, since
                // expandPlaylist asked the manager to save after expanding.
                boolean isPlayingThisList = audioService != null &&
                                            (audioService.getPlaylist() == null ||
                                             audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio93563_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlayingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerTypeIndex = 0;
                    }
                }
                // The spinner stops whether or not an expanded list was returned.
                stopRefreshAnimation();
            } else if ("com.callevio.khotablharamayinaqwa.Audio93563.PlaylistManager.broadcast.ERROR".equals(action)) {
                // ERROR carries the failure kind as the name of an ExpandStatus constant.
                String statusStr = intent.getStringExtra("com.callevio.khotablharamayinaqwa.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws for a name that matches no constant, so the manager must send
                    // exact constant names.
                    ExpandStatus status = ExpandStatus.valueOf(statusStr);
                    // Only ERROR_EXPANDING has a visible effect here: the refresh spinner stops.
                    switch (status) {
                        case ERROR_EXPANDING :
                            stopRefreshAnimation();
                            break;
                        default :
                            break;
                    }
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the audio service's broadcasts onto the controls. Broadcasts are ignored unless the
     * service is playing this activity's playlist, so another list playing in the background does
     * not disturb this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Each action below reads its own extras; only STATE_CHANGED redraws the list rows.
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.callevio.khotablharamayinaqwa.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.callevio.khotablharamayinaqwa.extra.STATE");
                    // The STATE extra must be present and must name a PlaybackState constant,
                    // because valueOf throws on null or on an unknown name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    switch (state) {
                        // Preparing shows the new title right away and resets position and label
                        // to 0:00 before the duration is known.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Playing reloads duration and position through updateSeekBar, which also
                        // schedules the once-a-second progress updates.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused keeps the position and starts the blinking time label.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        // onStop nulls seekBar, so it is looked up again here before being reset.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = ((SeekBar) findViewById(R.id.seekbar));
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // The title is blanked unless it currently shows the no_track text, in
                            // which case that text stays.
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows so that per-track play icons follow the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.callevio.khotablharamayinaqwa.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position uses the same unit as the seek bar's max, which
                        // updateSeekBar takes from the service's duration.
                        int seekDestination = intent.getIntExtra("com.callevio.khotablharamayinaqwa.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekDestination);
                        setCurrentTimeText(TimeFormatter.format(seekDestination));
                    }
                } else if ("com.callevio.khotablharamayinaqwa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.callevio.khotablharamayinaqwa.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows no_track. A real text is blanked while the
                    // service is stopped, unless the title already shows no_track.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if ( ! statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    } 
                    setTrackTitle(text);
                } else if ("com.callevio.khotablharamayinaqwa.broadcast.ERROR".equals(action)) {
                    // A playback error message replaces the title, but only when the message is
                    // present.
                    String text = intent.getStringExtra("com.callevio.khotablharamayinaqwa.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitle(text);
                    }
                }
            }
        }
    }

    /**
     * Registered nowhere in this class; onReceive ignores all input.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Finishes the bind that onStart or playTrackAt starts. It stores the service, refreshes the
     * controls, and then decides whose playlist wins: the service gets this list when it has none
     * or an empty one; the activity adopts the service's list object when both come from the same
     * source; any other list is left playing untouched.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder keeps only a reference to the service, and the service object is pulled
            // out of it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // The controls are refreshed before the playlists are reconciled, so they reflect
            // whatever the service was already doing.
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // The playlist exchange needs both sides; with either missing, only the indicators are
            // refreshed.
            if (playlist != null && audioService != null) {
                // Hand the activity's playlist to the service, or adopt the service's
                // playlist when it comes from the same source.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // setPlayWhenReady(false) hands the list over without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.playerTypeIndex = 0;
                    audioService.setPlayWhenReady(false);
                } else {
                    // Sharing the very object the service holds keeps the current index, modes and
                    // player state identical on both sides. The adapter is repointed so that the
                    // rows show that shared object.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerTypeIndex = 0;
                        audioService.setPlayWhenReady(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A refresh queued before the bind completed now starts the first track.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            // The indicators are redrawn from the persisted modes after every connect.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service; no code in this class binds it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // As with the audio service, the binder carries a reference from which the service is
            // taken.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Asks the service to load this screen's cache records from its own data file.
            audioCacheService.requestCache("Audio93563_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The loader is dropped with the connection.
            cacheLoader = null;
        }
    };

    /**
     * Sets up the screen in order: controls stub, button listeners, list and layout manager,
     * restored state, then the playlist. An expandable list is loaded through the manager unless
     * the manager is already busy; a fixed list is built here and shown at once. Colors and ads
     * come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio93563_activity_title);
        // The stub's layout is swapped for the music controls before inflation. With NO_ID as the
        // inflated id, the inflated root keeps the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            // A stub that produced no view is hidden so it takes no space.
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them often. The other buttons only need their listener.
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

        // Shuffle and repeat use the same onClick as the transport buttons; there they cycle
        // modes.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler must exist in audio_main; it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip relayout when rows change but the item count does not.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved only on the first creation of this instance.
        if (defaultTitleId == -1) {
            defaultTitleId = DefaultTitles.getDefaultTitleId(this);
        }

        boolean trackInfoRequested;
        // Restores the track-info, title and refresh-action state that onSaveInstanceState wrote
        // under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key is used exactly as written in onSaveInstanceState; both must change
            // together.
            lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a lookup was running or the info dialog was showing at save time. This
            // later forces a fresh playlist load.
            trackInfoRequested = gettingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The title is reapplied through setTrackTitle so that statusText and the view agree
            // again.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else { // no saved state
            trackInfoRequested = false;
        }

        // A refresh never carries over from a previous instance.
        pendingRefresh = false;
        // When the manager is not already busy, this instance decides whether and how to obtain
        // the playlist.
        if ( ! Audio93563_PlaylistManager.isLoadingOrExpanding(this)) {
            // The track types and files arrays decide whether the list can be expanded.
            playlistExpandable = Playlist.isExpandable(this,
                                    R.array.Audio93563_track_types,
                                    R.array.Audio93563_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // With the info dialog up or requested, a max age of 0 is asked for; otherwise
                // 86400000 ms, that is 24 hours.
                long maxPlaylistAge = (showingTrackInfo || trackInfoRequested) ?
                                            0L :
                                            86400000L;
                loadPlaylist(maxPlaylistAge);
            } else { // playlist is not expandable
                // A fixed list is built synchronously from the four parallel resource arrays, and
                // the four arrays must line up index by index.
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                // The same asset path is used by expandPlaylist and as the asset-folder fallback
                // in onPrepareDialog.
                builder.path = "Audio93563/" + "playlist_525564_550641_93563";
                builder = builder.fromResources(this,
                                R.array.Audio93563_track_files,
                                R.array.Audio93563_track_titles,
                                R.array.Audio93563_track_descriptions,
                                R.array.Audio93563_track_types);
                // Modes come from preferences so that the new list starts in the user's last
                // shuffle and repeat settings.
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                // The fixed list is shown immediately; the service receives it later, in
                // onServiceConnected.
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else { // isLoadingOrExpanding
            // While the manager is busy, its answer arrives by broadcast. Only a fresh start needs
            // the expandable flags recomputed, since restored state already holds them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                            R.array.Audio93563_track_types,
                                            R.array.Audio93563_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner reflects an expansion that is already running; it is deferred until the
            // menu exists.
            if (Audio93563_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        // The rotation is recorded for lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 selects the theme's primary color until the toolbar swatch arrives.
        applyToolbarColors(-1);
    }

    /**
     * Called with colors picked for the toolbar. A system bar color of -1 means none was found, in
     * which case the controls keep their background. The title color, possibly -1, is passed on to
     * applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int sysBarColor,
                                        int titleTextColor) {
        if (sysBarColor != -1) {
            toolbarColor = sysBarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleTextColor);
    }

    /**
     * Context menu group ids name the action. The item id of each entry carries the playlist index
     * of the row, which onContextItemSelected reads back.
     */
    static final int RINGTONE_GROUP_ID = 1;
    static final int NOTIFICATION_GROUP_ID = 2;
    static final int ALARM_GROUP_ID = 3;
    static final int SHARE_GROUP_ID = 4;
    static final int GET_TRACK_INFO_GROUP_ID = 6;
    static final int CACHE_AND_PLAY_ITEM_GROUP_ID = 11;
    static final int CACHE_ITEM_GROUP_ID = 12;
    static final int CANCEL_DOWNLOAD_GROUP_ID = 13;
    static final int PLAY_ITEM_GROUP_ID = 14;
    static final int PLAY_NEXT_GROUP_ID = 15;
    static final int PAUSE_ITEM_GROUP_ID = 16;
    static final int STOP_ITEM_GROUP_ID = 17;
    static final int RESTART_ITEM_GROUP_ID = 18;
    static final int DELETE_ITEM_CACHE_GROUP_ID = 19;

    /**
     * Row taps start that track. A negative position is ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    /**
     * Builds the row's context menu with one entry per allowed action. Each entry's item id is the
     * row index, so the handler knows which track was chosen. Indexes outside the playlist get no
     * entries at all.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu,
                                    int selectedItemIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(selectedItemIndex)) {
                AudioItem item = playlist.getItem(selectedItemIndex);
                if (item != null) {
                    // A row without an item gets only the generic header and no track-info entry,
                    // but can still offer the other actions.
                    menu.setHeaderTitle(item.title);
                    menu.add(GET_TRACK_INFO_GROUP_ID,
                            selectedItemIndex,
                            android.view.Menu.NONE,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs telephony, because a device without phone calls
                // has no use for a ringtone.
                if (ringtoneAllowed) {
                    if (hasTelephony()) {
                        menu.add(RINGTONE_GROUP_ID,
                                selectedItemIndex,
                                android.view.Menu.NONE,
                                R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed) {
                    menu.add(NOTIFICATION_GROUP_ID,
                            selectedItemIndex,
                            android.view.Menu.NONE,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(ALARM_GROUP_ID,
                            selectedItemIndex,
                            android.view.Menu.NONE,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(SHARE_GROUP_ID,
                            selectedItemIndex,
                            android.view.Menu.NONE,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Completes the storage-permission request started in setRingtoneWithPermission. Codes 1 to 3
     * set the matching sound type only when the first result is granted, and other codes go to the
     * base class. In every case the pending request is cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions,
            int[] grantResults) {
        // pendingTrackIndex was stored before the request was made; it is the only place the track
        // index survives the permission dialog.
        switch (requestCode) {
        case RINGTONE_REQUEST_CODE :
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case NOTIFICATION_REQUEST_CODE :
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case ALARM_REQUEST_CODE :
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default :
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Reached for every request code, so a denial also clears the pending request.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Runs the context menu actions. The item id is the row index (-1 means no index, which defers
     * to the base class), and the group id picks the action. Any handled group returns true, while
     * an unknown group returns whatever the base class returns.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean alreadyHandled;
        int menuItemIndex = item.getItemId();
        if (menuItemIndex != -1) {
            switch (item.getGroupId()) {
                // Setting a sound needs two permissions in turn. Write-settings is granted on a
                // system screen, handled by ensureWriteSettingsPermission and onActivityResult.
                // Storage is a runtime permission, handled by setRingtoneWithPermission.
                case RINGTONE_GROUP_ID:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(RINGTONE_REQUEST_CODE, menuItemIndex);
                        } else {
                            ensureWriteSettingsPermission(RINGTONE_REQUEST_CODE, menuItemIndex);
                        }
                    }
                    break;
                case NOTIFICATION_GROUP_ID:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(NOTIFICATION_REQUEST_CODE, menuItemIndex);
                        } else {
                            ensureWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, menuItemIndex);
                        }
                    }
                    break;
                case ALARM_GROUP_ID:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(ALARM_REQUEST_CODE, menuItemIndex);
                        } else {
                            ensureWriteSettingsPermission(ALARM_REQUEST_CODE, menuItemIndex);
                        }
                    }
                    break;
                // Shares the row's text through the system chooser. Text that came out empty falls
                // back to the default title.
                case SHARE_GROUP_ID : {
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(menuItemIndex);
                            if (shareItem != null) {
                                String shareText = buildNowPlayingText(shareItem);
                                if (shareText.length() == 0) {
                                    String defaultTitle = DefaultTitles.getDefaultTitle(this, defaultTitleId);
                                    shareText = getString(R.string.listening_to, defaultTitle);
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Only records the item and opens the progress dialog; onPrepareDialog starts the
                // actual lookup.
                case GET_TRACK_INFO_GROUP_ID :
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(menuItemIndex);
                        if (infoItem != null) {
                            gettingTrackInfoItem = infoItem;
                            showDialog(GETTING_INFO_DIALOG);
                        }
                    }
                    break;
                // Downloads the track into the cache with autoplay. A bound cache service is
                // called directly; otherwise the same request goes out as an intent that starts
                // AudioCacheService. Non-cacheable tracks and live streams are skipped.
                case CACHE_AND_PLAY_ITEM_GROUP_ID :
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(menuItemIndex);
                        if (cacheItem != null && cacheItem.isCacheable() && ! cacheItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(cacheItem.uri,
                                        false,
                                        true);
                            } else {
                                Intent intent = new Intent("com.callevio.khotablharamayinaqwa.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.callevio.khotablharamayinaqwa.extra.FROM_URI",
                                        cacheItem.uri);
                                intent.putExtra("com.callevio.khotablharamayinaqwa.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // The same download path without autoplay.
                case CACHE_ITEM_GROUP_ID :
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(menuItemIndex);
                        if (cacheItem != null && cacheItem.isCacheable() && ! cacheItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(cacheItem.uri,
                                        false,
                                        false);
                            } else {
                                Intent intent = new Intent("com.callevio.khotablharamayinaqwa.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.callevio.khotablharamayinaqwa.extra.FROM_URI",
                                        cacheItem.uri);
                                intent.putExtra("com.callevio.khotablharamayinaqwa.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it, nothing happens.
                case CANCEL_DOWNLOAD_GROUP_ID :
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cancelItem = playlist.getItem(menuItemIndex);
                        if (cancelItem != null) {
                            audioCacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    break;
                case PLAY_ITEM_GROUP_ID:
                    playTrackAt(menuItemIndex);
                    break;
                // Handled the same way as PLAY_ITEM.
                case PLAY_NEXT_GROUP_ID :
                    playTrackAt(menuItemIndex);
                    break;
                // Pause and stop act only on the track that the service is currently playing from
                // this list. Any other row is ignored.
                case PAUSE_ITEM_GROUP_ID:
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(menuItemIndex)) {
                                    audioService.playerTypeIndex = 0;
                                    audioService.setPlayWhenReady(false);
                                    Intent intent = new Intent(audioService.getPauseAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case STOP_ITEM_GROUP_ID:
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(menuItemIndex)) {
                                    audioService.playerTypeIndex = 0;
                                    audioService.setPlayWhenReady(false);
                                    Intent intent = new Intent(audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Restarting the current track seeks it to 0 and resets its cached size, when the
                // cache service exists. For any other track only the size is reset, which needs
                // the cache service. The rows are redrawn only when one of these happened.
                case RESTART_ITEM_GROUP_ID:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean restarted;
                            if (playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(menuItemIndex)) {
                                audioService.playerTypeIndex = 0;
                                audioService.setPlayWhenReady(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setItemSize(playlist.getUri(menuItemIndex), 0);
                                }
                                restarted = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(menuItemIndex), 0);
                                restarted = true;
                            } else {
                                restarted = false;
                            }
                            if (restarted) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, either directly or through an intent to
                // AudioCacheService when the service is not bound.
                case DELETE_ITEM_CACHE_GROUP_ID :
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(menuItemIndex);
                        if (deleteItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(deleteItem.uri);
                            } else {
                                Intent intent = new Intent("com.callevio.khotablharamayinaqwa.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.callevio.khotablharamayinaqwa.extra.FROM_URI",
                                        deleteItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default :
                    return super.onContextItemSelected(item);
            }
            alreadyHandled = true;
        } else {
            // An item without a row index is left to the base class.
            alreadyHandled = super.onContextItemSelected(item);
        }
        return alreadyHandled;
    }

    /**
     * Receives the result of a track-info lookup; null or empty metadata is allowed. The task
     * fields are cleared at once, so a later cancel does not act on a finished task. The dialog
     * changes are posted to the handler so that they run on the main thread. The dialog texts are
     * filled, and INFO_DIALOG is shown, which makes onPrepareDialog copy them into the views.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so it is recreated
                    // fresh for the next lookup.
                    Audio93563.this.removeDialog(GETTING_INFO_DIALOG);
                    // Metadata counts as present when it is neither null nor the very object that
                    // TrackMetadata.empty() returns. Otherwise only the item's title and
                    // description are shown.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // A song title from the stream is put two line breaks below the track
                        // title.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title +
                                    newLine +
                                    newLine +
                                    metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero streamStatus reads as online. The status block then lists
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        String shoutcastStatus = (metadata.streamStatus != 0) ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        Audio93563.this.trackInfoShoutcast =
                                shoutcastStatus +
                                    newLine +
                                getString(R.string.metadata_current_listeners,
                                            metadata.currentListeners, metadata.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        Audio93563.this.trackInfoShoutcast = "";
                    }
                    // These lookups supply no artist, album or year, so those sections stay
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog so that onPrepareDialog fills the views and a rotation
                    // restores the dialog.
                    showingTrackInfo = true;
                    Audio93563.this.showDialog(INFO_DIALOG);
                }
            });
        }
    }

    /**
     * Creates the two dialogs the first time each is shown. INFO_DIALOG keeps its inflated view in
     * trackInfoView for onPrepareDialog to fill. GETTING_INFO_DIALOG is an indeterminate spinner
     * whose cancel stops the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
            case INFO_DIALOG :
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent, because the dialog supplies the container.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // Closing the dialog by OK or by cancel clears the flag, so the
                                // dialog is not brought back after a rotation.
                                Audio93563.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio93563.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case GETTING_INFO_DIALOG :
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels and forgets the running task. removeDialog makes
                // the next lookup build a new spinner.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(GETTING_INFO_DIALOG);
                        }
                    }
                });
                break;
            // Other ids are left to the base class.
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
        // A lookup still running is cancelled so that it does not report back into a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        // The service reference is dropped; unbinding already happened in onStop.
        audioService = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list scroll position, player state and current track are saved each time the screen
        // leaves the foreground.
        savePlaybackState();
        // The flag is cleared here; onRetainCustomNonConfigurationInstance sets it again when the
        // activity is retained.
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Fills the dialog from the trackInfo fields each time it is shown, or, for the progress
     * dialog, starts the lookup. In the info dialog, each of the five sections (title aside) shows
     * its heading, divider and text only when its text is non-empty, and otherwise hides all
     * three.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == INFO_DIALOG) {
            // Without the flag or the inflated view, the dialog is shown as it was last filled.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty title shows track_has_no_title instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeadingView =
                        trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView =
                        trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView =
                        (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist section: heading, line and text share one visibility.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                // Album section, handled the same way as artist.
                View albumHeadingView =
                        trackInfoView.findViewById(R.id.album_heading);
                View albumLineView =
                        trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView =
                        (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                // Year section, handled the same way.
                View yearHeadingView =
                        trackInfoView.findViewById(R.id.year_heading);
                View yearLineView =
                        trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView =
                        (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                // Stream status section, filled by showTrackInfoDialog only when metadata came
                // back.
                View shoutcastHeadingView =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                // The description section also restores the saved scroll offset.
                View descriptionHeadingView =
                        trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView =
                        trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after the new text is laid out;
                            // scrolling earlier would be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio93563.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_INFO_DIALOG) {
            // Starts the lookup for the recorded item. Live streams get a stream-status query,
            // assets are read from the APK's assets, and everything else is downloaded. The
            // matching callback then calls back into this activity with the result.
            AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String infoUri = item.uri;
                    // A URL equal to lastBadStatusUrl skips the query and opens the dialog with
                    // empty metadata right away.
                    if (isNewStatusUrl(infoUri)) {
                        gettingTrackInfoItem = item;
                        // The callback receives the activity and the item, so it can report the
                        // result for that item.
                        Audio93563StreamStatusListener metadataCallback = new Audio93563StreamStatusListener(this, item);
                        MetadataLookupTask metadataTask =
                                new MetadataLookupTask(metadataCallback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] {infoUri});
                    } else {
                        showTrackInfoDialog(item, TrackMetadata.empty());
                    }
                } else {
                    gettingTrackInfoItem = item;
                    Audio93563TrackTagsCallback infoCallback = new Audio93563TrackTagsCallback(this, item);
                    // Assets are opened here, on the main thread, and only the descriptor is
                    // handed to the task.
                    if (item.isAsset()) {
                        AssetInfoTask afdTask =
                                new AssetInfoTask(infoCallback);
                        trackInfoTask = afdTask;
                        try {
                            String assetFileName = item.uri;
                            // The asset name is prefixed with the playlist's folder, or with the
                            // fixed playlist path when there is no playlist. A null or empty
                            // folder leaves the name at the assets root. Example: folder "F" and
                            // uri "t.mp3" give "F/t.mp3".
                            String folder = playlist != null ? playlist.folder : "Audio93563/" + "playlist_525564_550641_93563";
                            if (folder != null && ! "".equals(folder)) {
                                assetFileName = folder + "/" + assetFileName;
                            }
                            afdTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetFileName)});
                        } catch (IOException ioEx) {
                            // A missing asset clears the lookup and posts the untagged-info
                            // runnable for the item instead of failing silently.
                            ioEx.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio93563UntaggedTrackInfo(this, item));
                            }
                        }
                    } else {
                        // Tracks that are neither live nor assets have their tags read from a
                        // download of the URI.
                        DownloadTrackInfoTask downloadInfoTask =
                                new DownloadTrackInfoTask(infoCallback);
                        trackInfoTask = downloadInfoTask;
                        downloadInfoTask.execute(new String[] {item.uri});
                    }
                }
            } else {
                // With no item to look up, a failure toast is posted instead.
                if (handler != null) {
                    handler.post(new Audio93563TrackInfoFailedToast(this));
                }
            }

        }
    }

    /**
     * The share item is pinned to the toolbar when shareMenuVisible is set. The refresh item is
     * kept only for expandable lists, and its reference is stored so that a spinner requested
     * earlier can start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            // Removing the item rather than hiding it keeps it out of the overflow menu as well.
            menu.removeItem(R.id.share);
        }
        // Keeps the refresh item only when a refresh action is needed.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // Clearing the reference makes later spinner requests wait in startProgressWhenReady.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
    	return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat radio entries to match the persisted modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        // Any repeat mode other than the three listed is shown as off.
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar and overflow actions. Share and refresh report handled; the shuffle
     * entries do not set itemHandled, so their return value comes from the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = false;

        switch (item.getItemId()) {
            case R.id.share :
                String nowPlayingText = "";
                // A prepared service supplies the live now-playing text plus the current track's
                // shareable URL. Otherwise the activity's current track is formatted through
                // buildNowPlayingText, and with no current index the text stays empty.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as if it were a title.
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            ! trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.hasShareableUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + currentTrack.uri;
                    }
                } else {
                    if (playlist != null) {
                        int nowPlayingIndex = playlist.getCurrentIndex();
                        if (nowPlayingIndex != -1) {
                            AudioItem currentTrack = playlist.getCurrentItem();
                            nowPlayingText = buildNowPlayingText(currentTrack);
                        }
                    }
                }
                // An empty result falls back to "listening to" plus the default title.
                if (nowPlayingText.length() == 0) {
                    String defaultTitle = DefaultTitles.getDefaultTitle(this, defaultTitleId);
                    nowPlayingText = getString(R.string.listening_to, defaultTitle);
                }
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                itemHandled = true;
                break;
            case R.id.refresh :
                // The scroll position is saved first, so the rebuilt list scrolls back to it in
                // refreshPlaylistView.
                savePlaybackState();
                expandPlaylist();
                itemHandled = true;
                break;
            // The stop entry sends the same stop intent as the stop button.
            case R.id.stop :
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                itemHandled = true;
                break;
            case R.id.shuffle_mode_on :
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off :
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat changes need a playlist; without one, the item is not handled here.
            case R.id.repeat_mode_off :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_single :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_all :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;
            // Only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
            default:
                break;
        }
        // Unhandled items fall through to the base class.
        return itemHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Remembers the sound request and asks the user to allow settings changes. OK opens the system
     * write-settings screen for this package, and the result comes back in onActivityResult.
     * Negative or cancel clears the pending request.
     */
    private void ensureWriteSettingsPermission(final int requestCode,
                                               final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,
                                int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE :
                        Intent modifySettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The URI names this app's package, so the settings screen opens on this
                        // app's own switch.
                        modifySettingsIntent.setData(Uri.parse("package:com.callevio.khotablharamayinaqwa"));
                        startActivityForResult(modifySettingsIntent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    // Negative and any unexpected button share the clearing path.
                    case DialogInterface.BUTTON_NEGATIVE :
                    default :
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        },
                                new DialogInterface.OnCancelListener() {
            // A back-press or outside touch is treated as a refusal.
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Looked up lazily and cached; the click wiring happens in onCreate.
     */
    private ImageButton  playButton;
    private ImageButton  pauseButton;

    /**
     * On returning to a stopped screen, an expandable list is brought up to date from the
     * manager's last status. EXPANDED triggers a new expansion, and SAVED reloads the saved copy
     * with the 24-hour age limit. Any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            ExpandStatus status = Audio93563_PlaylistManager.readStatus(this);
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
     * -1 until onCreate reads the display rotation.
     */
    private int lastRotation = -1;

    /**
     * Marks that the framework is retaining this instance for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves exactly the keys that onCreate reads back, so a key added on one side must be added on
     * the other. The info dialog's scroll position is taken from the live view only while the
     * dialog is showing; otherwise no offset is written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The lookup item is written only when one is pending, and onCreate then treats its
        // presence as a restored request.
        if (gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        // The key must stay identical to the one read in onCreate.
        savedInstanceState.putString("LastBad7Html", lastBadStatusUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // The spinner and refresh flags are saved so that the recreated menu matches.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, then binds the audio service unless a bind already exists or is
     * pending. It registers the three broadcast receivers that are not yet registered, and finally
     * refreshes the seek bar from whatever service state is known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBindRequested stops a second bind while the first connection is still on its way.
        if ( ! serviceBound && ! serviceBindRequested) {
            serviceBindRequested = true;
            // The binding intent carries the START action and player type 0. Its extras reach the
            // service only through onBind.
            Intent intent = new Intent("com.callevio.khotablharamayinaqwa.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.callevio.khotablharamayinaqwa.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not yet running.
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field again, which keeps registrations paired.
        if (audioServiceReceiver == null) {

            IntentFilter intentFilter =
                    new IntentFilter("com.callevio.khotablharamayinaqwa.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.callevio.khotablharamayinaqwa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.callevio.khotablharamayinaqwa.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.callevio.khotablharamayinaqwa.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.callevio.khotablharamayinaqwa.broadcast.ERROR");
            // The DEFAULT category is added to every filter used here.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Ringtone results from SetRingtoneService.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.callevio.khotablharamayinaqwa.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.callevio.khotablharamayinaqwa.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // The manager's load, save, expand and error broadcasts.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.callevio.khotablharamayinaqwa.Audio93563.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.callevio.khotablharamayinaqwa.Audio93563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.callevio.khotablharamayinaqwa.Audio93563.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.callevio.khotablharamayinaqwa.Audio93563.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.callevio.khotablharamayinaqwa.Audio93563.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // The seek bar is refreshed now; the connection refreshes it again when the bind
        // completes.
        updateSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding it. Then it
     * cancels the cache sync, unbinds the service, unregisters the receivers and drops the cached
     * views, so that onStart begins from a clean state.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The skip while the manager is busy keeps two saves or a save and an expansion from
        // running at once.
        if (playlistExpandable &&
            ! Audio93563_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) may interrupt the worker; doInBackground also checks isCancelled on each
        // item.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind still in flight, which is why serviceBindRequested is
        // tested too.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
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

        // These views are looked up again on their next use. Since updateSeekBar sets the title
        // only while trackTitleView is null, the title is rewritten after a restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Writes the first fully visible row index, the playlist's player state and its current index
     * to this activity's private preferences. refreshPlaylistView reads listIndex back to restore
     * the scroll.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 (no fully visible row, for example an empty list) is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            final String PREF_LIST_INDEX = "listIndex";
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values exist before a following expand
                    // or reload reads them.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, this screen has a playlist, and the service's playlist
     * comes from the same source. Most UI updates and broadcasts are gated on this check.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    // Brings the service's playlist in line with a freshly loaded or expanded one,
    // carrying over the current track and playback state where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new list, nothing is done.
        if (audioService != null && newPlaylist != null) {
            // A service with no playlist skips the index work and simply takes the new list below.
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // Called before the isIdentical and isSameAs checks that follow.
                Playlist.prepareComparison();
                // When the service still holds the very list this activity shows, the new list
                // keeps its own index. Otherwise the service's position is carried over.
                if ( ! serviceList.isIdentical(playlist)) {
                    // A service list from a different source is left alone: the method returns
                    // without handing the new list over.
                    if ( ! serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if the item at that index is still the
                    // track the service reports as current.
                    int savedIndex = serviceList.getCurrentIndex();
                    if (savedIndex == -1 ||
                            ! AudioItem.isSameTrack(serviceList.getItem(savedIndex),
                                    audioService.getCurrentItem())) {
                        // Otherwise the current track is searched for in the new list, first as an
                        // item and then by URI. Example: service on "b.mp3", which sits at index 5
                        // of the new list, so index 5 is used. Not found at all gives -1.
                        AudioItem savedItem = audioService.getCurrentItem();
                        if (savedItem != null) {
                            savedIndex = newPlaylist.indexOf(savedItem);
                            if (savedIndex == -1) {
                                savedIndex = newPlaylist.indexOfUri(savedItem.uri);
                            }
                        } else {
                            savedIndex = -1;
                        }
                    }
                    // An index outside the new list leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(savedIndex)) {
                        newPlaylist.setCurrentIndex(savedIndex);
                    }
                }
                // The service's playback state is copied so that the rows show the right play icon
                // for the carried-over track.
                newPlaylist.playerState = audioService.getState();
            }
            // The new list is handed to the service whether or not an index was found.
            audioService.setPlaylist(newPlaylist);
            audioService.playerTypeIndex = 0;
        }
    }

    /**
     * Second step of setting a sound: checks storage write permission. When missing, it asks for
     * it (through an explanation dialog when the system says one is due), and
     * onRequestPermissionsResult finishes the job. When granted, the sound is set at once and the
     * pending request is cleared.
     */
    private void setRingtoneWithPermission(int requestCode,
            int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // The pending request is stored first, because every path that leaves the method waits on
        // an asynchronous answer.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog requests the permission only when the user presses OK.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE :
                                // pendingRequestCode doubles as the permission request code, so
                                // the result handler can choose the sound type from it.
                                ActivityCompat.requestPermissions(Audio93563.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE :
                            default :
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale is needed, so the system permission prompt opens directly.
                ActivityCompat.requestPermissions(Audio93563.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The request code picks the sound type; an unknown code does nothing.
            switch (requestCode) {
                case RINGTONE_REQUEST_CODE :
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST_CODE :
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST_CODE :
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default :
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Validates and then hands the work to SetRingtoneService. It needs mounted external storage,
     * a playlist, a valid index, a track that is not a live stream, and telephony when the type is
     * a ringtone. Each failure shows a specific toast instead.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        // External storage has to be mounted before any other check runs.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                // An invalid index produces a null item and the could-not-get toast.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    // A live stream has no file to copy, so the toast names the requested sound
                    // type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // A ringtone on a device without phone calls is refused; notification and
                        // alarm sounds are still allowed there.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist folder so it can find asset
                        // files, and the sound type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.callevio.khotablharamayinaqwa.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.callevio.khotablharamayinaqwa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.callevio.khotablharamayinaqwa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the display name for a sound type. Callers pass only the three RingtoneManager
     * constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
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
                // Any other value throws, which would surface as a crash in a toast builder.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Before API level 23 there is no separate write-settings grant, so the method reports
     * permission granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager is treated as a phone-capable device; only an explicit
     * PHONE_TYPE_NONE counts as no telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * A null URL is never new. A URL equal to lastBadStatusUrl is not new either, while anything
     * else is.
     */
    private boolean isNewStatusUrl(String url) {
        return url != null && !url.equals(lastBadStatusUrl);
    }

    /**
     * Asks the manager service to read the saved playlist file if it is no older than the given
     * age. Its replies come back to PlaylistManagerReceiver, where NOT_LOADED falls back to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent loadPlaylistIntent = new Intent("com.callevio.khotablharamayinaqwa.Audio93563.PlaylistManager.action.LOAD",
                null,
                this,
                Audio93563_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.callevio.khotablharamayinaqwa.PlaylistManager.extra.FILENAME",
                "Audio93563_playlist.json");
        loadPlaylistIntent.putExtra("com.callevio.khotablharamayinaqwa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(loadPlaylistIntent);
    }

    /**
     * Shows the spinner in the refresh item when the menu already exists. Otherwise it records the
     * request, and onCreateOptionsMenu starts the spinner once the item is found.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            // The request is consumed once the spinner is showing.
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears a deferred request, so a later menu creation does not start a stale spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Shows exactly one of play and pause. Pause is shown only when the caller says playback is on
     * and the service is playing this list. Example: another list playing in the background leaves
     * the play button visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingNow = false;
        if (isPlaying) {
            if (isPlayingThisPlaylist()) {
                isPlayingNow = true;
            }
        }
        // The buttons are looked up lazily, because this may run from a broadcast before onCreate
        // cached them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingNow) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingNow) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Toggles the current time label on each tick while playback is paused.
    private TitleBlinker blinkHelper = new TitleBlinker(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the label between visible and invisible; with no label yet, the tick
            // does nothing.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag is flipped after it is applied, so consecutive ticks alternate.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Started on Paused and stopped on Preparing, Playing and Stopped.
     */
    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * The label is made visible again so that a stop in the middle of a blink cannot leave it
     * hidden. Without the label view, the blinker keeps running.
     */
    private void stopBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Re-reads the seek bar and syncs it to the service. Seeking is enabled only while the service
     * plays this list; then max becomes the duration, progress the position, the time labels are
     * updated, and the once-a-second updater is scheduled while playback runs. In all other cases
     * the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Playing another list disables the bar, so a drag cannot seek someone else's track.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // Max and progress share the service's time unit. Example: duration 180000 and
                    // position 45000 put the thumb a quarter of the way along.
                    seekBar.setMax(audioService.getDuration());
                    // The title is refilled only after its cached view was dropped, in onStop or
                    // playTrackAt.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    // A position of -1 shows as 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 shows the total as 0:00.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Updates are scheduled only while playing; progressUpdater then reschedules
                    // itself each second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // An unprepared track keeps the bar at 0 with its previous max.
                    seekBar.setProgress(0);
                }

                // A new listener is set on every call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                        // Only user drags seek the service, and only while it plays this list. The
                        // label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar sb) { }
                    @Override
                    public void onStopTrackingTouch(SeekBar sb) { }
                });

                // The buttons are refreshed from the same service state.
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                // Without the service or this list playing, the bar stays visible but cannot be
                // dragged.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Moves the bar and label to the service's position, then reschedules itself one second later
     * while the service keeps playing. Once playback stops, no new tick is posted and the loop
     * ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Each tick asks the service directly rather than waiting for POSITION_CHANGED
                    // broadcasts.
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    // Rescheduling on the seek bar ties the callbacks to that view's message
                    // queue.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The label is looked up once and cached; a missing view is ignored.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Same lazy lookup, for the total-time label.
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
     * statusText is recorded even when the view is missing, so the title is saved and restored
     * regardless.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Tints the control icons and labels. -1 selects the toolbar theme's primary color, and any
     * other value is used as given. The inactive color is derived from the active one through the
     * toolbar theme, or equals it when there is no theme. Shuffle and repeat start in the inactive
     * tint, which their update methods adjust.
     */
    private void applyToolbarColors(int color) {
        // -1 marks "no swatch color"; onCreate passes it, and onToolbarSwatchReady can too.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = color;
        }
        // The inactive color starts equal to the active one and differs only when a toolbar theme
        // exists.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.deriveInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // The mode indicators get the dimmer tint here; updateShuffleIndicator and
        // updateRepeatIndicator switch them to active when a mode is on.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    /**
     * Makes the tapped or chosen track current and asks the service to play it. The item is
     * fetched through the adapter, and nothing plays when the adapter has no item there or the
     * service is unbound. If the bind has not completed, a bind is requested too.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            // The playlist's index is set even when nothing ends up playing, so the row still
            // appears current.
            playlist.setCurrentIndex(position);
        }
        // The adapter is read without checking recyclerView, which onCreate sets.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        // Playing needs both an item at that position and a bound service.
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerTypeIndex = 0;
                audioService.setPlayWhenReady(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.callevio.khotablharamayinaqwa.extra.TRACK_INDEX", position);
                startService(intent);
                // Nulling the view lets updateSeekBar refill the title for the new track.
                trackTitleView = null;
                // With no connection yet, the play intent also serves as the bind intent, and the
                // connection refreshes the controls when it arrives.
                if ( ! serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, updates the
     * indicator, persists the mode and shows an optional toast. Turning shuffle on reshuffles the
     * activity's list. The service's list is reshuffled only when its order differs from the
     * activity's, so one shared list object is not shuffled twice.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Only SHUFFLE reorders the list; switching to SEQUENTIAL just sets the mode on it.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service side is handled separately because the service may hold a different list
        // object.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // With no activity playlist, the service's list is shuffled unconditionally.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist != null ?
                    ! servicePlaylist.hasSameOrder(playlist) :
                    true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // The modes live in a shared preferences file read by getShuffleMode and getRepeatMode.
        SharedPreferences prefs = getSharedPreferences("com.callevio.khotablharamayinaqwa.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        // A null or empty message shows no toast; the menu paths pass null.
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Preference key for the shuffle mode name.
     */
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

    /**
     * Returns the persisted shuffle mode, defaulting to SEQUENTIAL when none was saved. The later
     * fallbacks (the playlist, then the service, then SEQUENTIAL) apply only when preferences
     * cannot be opened.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode savedShuffleMode = null;
        SharedPreferences prefs =
                getSharedPreferences("com.callevio.khotablharamayinaqwa.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            String savedShuffleModeStr = prefs.getString(PREF_SHUFFLE_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // The stored string must be a ShuffleMode constant name, because valueOf throws
            // otherwise.
            savedShuffleMode = Playlist.ShuffleMode.valueOf(savedShuffleModeStr);
        }
        // Reached with null only when getSharedPreferences returned null.
        if (savedShuffleMode == null) {
            if (playlist != null) {
                savedShuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    savedShuffleMode = audioService.getShuffleMode();
                } else {
                    savedShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return savedShuffleMode;
    }

    /**
     * Preference key for the repeat mode name.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Returns the persisted repeat mode, defaulting to OFF, with the same fallback order as
     * getShuffleMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode savedRepeatMode = null;
        SharedPreferences prefs =
                getSharedPreferences("com.callevio.khotablharamayinaqwa.AudioActivity",	Context.MODE_PRIVATE);
        if (prefs != null) {
            // As with shuffle, the stored string must name a RepeatMode constant.
            String savedRepeatModeStr = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            savedRepeatMode = Playlist.RepeatMode.valueOf(savedRepeatModeStr);
        }
        if (savedRepeatMode == null) {
            if (playlist != null) {
                savedRepeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    savedRepeatMode = audioService.getRepeatMode();
                } else {
                    savedRepeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return savedRepeatMode;
    }

    /**
     * Chooses the repeat icon and tint: OFF uses the plain repeat icon in the inactive tint,
     * ONE_TRACK the repeat-one icon in the active tint, and ALL_TRACKS the plain icon in the
     * active tint. Unknown values are drawn as OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Only ONE_TRACK switches to a different drawable.
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                // The mode-preserving tint in the second call replaces the filter set just before
                // it.
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Tints the shuffle button: SEQUENTIAL and unknown values reset the icon and use the inactive
     * tint, while SHUFFLE keeps the current drawable and switches to the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL :
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // The drawable is left as is here, since the SEQUENTIAL branch sets the same icon.
                case SHUFFLE :
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default :
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the repeat mode to the service and to the activity's playlist, each when present. It
     * then updates the indicator, persists the mode and shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
            String message) {
        // The service gets the mode through a setter, whereas the playlist field is written
        // directly.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        // The same preferences file as setPlaylistMode, under the repeat key.
        SharedPreferences prefs = getSharedPreferences("com.callevio.khotablharamayinaqwa.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows a message in the single shared Toast. The toast is created on first use with empty
     * text and then reused with new text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Reuse makes a second toggle update the toast already showing instead of queueing
            // another.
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
     * Asks the manager service to write the current playlist to its JSON file.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.callevio.khotablharamayinaqwa.Audio93563.PlaylistManager.action.SAVE",
                null,
                this,
                Audio93563_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.callevio.khotablharamayinaqwa.PlaylistManager.extra.FILENAME",
                "Audio93563_playlist.json");
        // The list is handed over through the manager's static field before the service starts;
        // the intent carries only the file name.
        Audio93563_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service and starts the
     * refresh spinner. The manager is seeded with an empty list that carries this screen's path,
     * modes and owner, and the intent passes the resource ids and the file name. The expanded list
     * comes back as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent expandPlaylistIntent = new Intent("com.callevio.khotablharamayinaqwa.Audio93563.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio93563_PlaylistManager.class);
        // The builder receives no track arrays here, so the seeded list holds only settings; the
        // tracks come from the resource ids below.
        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);
        builder.path = "Audio93563/" + "playlist_525564_550641_93563";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // This replaces whatever list the manager held before.
        Audio93563_PlaylistManager.setCurrentPlaylist(builder.build());
        // The four ids must refer to the same parallel arrays that onCreate uses for a fixed list.
        expandPlaylistIntent.putExtra(
                "com.callevio.khotablharamayinaqwa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio93563_track_files);
        expandPlaylistIntent.putExtra(
                "com.callevio.khotablharamayinaqwa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio93563_track_titles);
        expandPlaylistIntent.putExtra(
                "com.callevio.khotablharamayinaqwa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio93563_track_descriptions);
        expandPlaylistIntent.putExtra(
                "com.callevio.khotablharamayinaqwa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio93563_track_types);
        expandPlaylistIntent.putExtra("com.callevio.khotablharamayinaqwa.PlaylistManager.extra.FILENAME",
                "Audio93563_playlist.json");
        // With saving after expansion requested, the EXPANDED branch of the receiver does not save
        // again.
        expandPlaylistIntent.putExtra("com.callevio.khotablharamayinaqwa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandPlaylistIntent);
        // The spinner stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING broadcast.
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist in the list, creating the adapter on the first call and swapping
     * its playlist afterwards. The scroll position saved by savePlaybackState is restored, and a
     * pending refresh starts track 0 when the service is idle.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // The adapter gets this activity as context, track-click listener and context-menu
            // listener.
            if (adapter == null) {
                adapter = new PlaylistAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio93563);
                recyclerView.setAdapter(adapter);
            } else {
                // Swapping the playlist on the existing adapter keeps the recycler's adapter
                // instance.
                PlaylistAdapter audioAdapter = (PlaylistAdapter) adapter;
                if (audioAdapter != null) {
                    audioAdapter.setPlaylist(playlist);
                }
            }
            // Same key that savePlaybackState writes; 0 when nothing was saved.
            final String PREF_LIST_INDEX = "listIndex";
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending refresh needs both the playlist and the bound service. Without the service
            // it waits for onServiceConnected to handle it.
            if (pendingRefresh && playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                boolean isPlayingThisList = playlist.isSameAs(serviceList);
                // Track 0 is started only when the service is stopped, or paused on a different
                // list; a service playing or paused on this list keeps its track. The pending flag
                // is cleared either way.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && ! isPlayingThisList)) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }
}
