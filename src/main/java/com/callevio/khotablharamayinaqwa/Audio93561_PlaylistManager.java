/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, choosing the job
 * from the intent action in onHandleIntent. Each step records an ExpandStatus in a field and in
 * private shared preferences, so the static queries can read progress from any context, and each
 * outcome is reported as a broadcast. A playlist that is loaded or expanded becomes the
 * process-wide current playlist, which SAVE and EXPAND then read. A CANCEL intent is handled in
 * onStartCommand on the main thread, before it is queued, so it can set the cancelled flag and
 * cancel the store or builder that the worker is using at that moment.
 */
package com.callevio.khotablharamayinaqwa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio93561_PlaylistManager
        extends IntentService
{
    /**
     * Shared across the process; LOAD and EXPAND replace it only when they succeed, and EXPAND and
     * SAVE read it as their input.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Store used by the current load or save, replaced on each call; volatile because
     * onStartCommand and onDestroy on the main thread read it while the worker thread is using it.
     */
    private volatile Playlist.PlaylistStore loader;
    /**
     * Builder of the expansion in progress, kept so a CANCEL or onDestroy can stop it from the
     * main thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * In-memory copy of the last status set by setStatus; broadcastError reads it to fill the
     * STATUS extra.
     */
    private volatile ExpandStatus status = ExpandStatus.UNKNOWN;
    /**
     * Set by CANCEL and never reset, so every later LOAD or EXPAND handled by this service
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;
    
    
    /**
     * Constructor.
     */
    public Audio93561_PlaylistManager() {
        // The name is used for the worker thread that runs onHandleIntent.
        super(Audio93561_PlaylistManager.class.getSimpleName());
    }
    
    
    /**
     * Static getter: returns current playlist.
     * @return current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    
    /**
     * Loads a playlist from the given file, unless it is older than the given age.
     * @param filename file to load from
     * @param msMaxAge maximum allowed age in milliseconds (0 or less: any age)
     * @return the loaded playlist, or null
     */
    private Playlist loadPlaylist(final String filename, 
                                  final long msMaxAge) 
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // The clock is read before the load starts, so the age is measured against the
                // moment the request began.
                final long msNow = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed read returns before the stored timestamp is used.
                if (loader.isCancelled() || loader.isFailed()) {
                    setStatus(ExpandStatus.ERROR_LOADING);
                    return null;
                }
                // Example: msMaxAge of 86,400,000 (24h) and a timestamp 25h old gives msAge
                // 90,000,000, which is above the limit, so the status is STALE. A timestamp in the
                // future gives a negative age and is also stale, and an msMaxAge of 0 or less
                // skips the check.
                final long msAge = msNow - loader.timestamp;
                if (msMaxAge > 0 && (msAge < 0 || msAge > msMaxAge)) {
                    // A stale file leaves playlist null, so the caller broadcasts
                    // PLAYLIST_NOT_LOADED with STALE as the status.
                    setStatus(ExpandStatus.STALE);
                }
                else {
                    playlist = loader.getPlaylist(this);
                    setStatus(ExpandStatus.FRESH);
                }
            }
            catch (final FileNotFoundException e) {
                // No existing file, or it has been otherwise deleted.
                setStatus(ExpandStatus.NOT_FOUND);
            }
            catch (final IOException e) {
                e.printStackTrace();
                setStatus(ExpandStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    
    /**
     * Static queryable for current status. 
     */
    static ExpandStatus getStatus(final ContextWrapper context) {
        // Returned when no status has been stored yet.
        ExpandStatus status = ExpandStatus.UNKNOWN;
        final SharedPreferences prefs = 
            context.getSharedPreferences(
                "com.callevio.khotablharamayinaqwa.Audio93561.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            final String statusName = prefs.getString("STATUS", 
                ExpandStatus.UNKNOWN.name());
            // The stored name must match an ExpandStatus constant, because valueOf throws
            // IllegalArgumentException for any other name.
            status = ExpandStatus.valueOf(statusName);
        }
        return status;
    }
    
    
    /**
     * Static setter: sets current playlist.
     * @param playlist the current playlist
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    
    /**
     * Saves the playlist to the given file and broadcasts the result.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename skips straight to the error tail below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(ExpandStatus.SAVING);
            loader = new Playlist.PlaylistStore(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(ExpandStatus.SAVED);
                    
                    // Notify that has been saved.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                        "com.callevio.khotablharamayinaqwa.Audio93561.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(
                        "com.callevio.khotablharamayinaqwa.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                    // Returning here skips the error tail; an IOException falls through to it.
                    return;
                }
                catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached on invalid arguments or a failed save. The error broadcast carries ERROR_SAVING
        // because the field was set first.
        setStatus(ExpandStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    
    /**
     * Stores the status in memory and in the shared preferences.
     */
    private void setStatus(final ExpandStatus status) {
        // The field is set before the preferences so that broadcastError, which reads the field,
        // sees the new value.
        this.status = status;
        final SharedPreferences prefs = 
            getSharedPreferences(
                "com.callevio.khotablharamayinaqwa.Audio93561.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the value is stored before this returns and a
                // following getStatus call in another component reads it.
                editor.commit();
            }
        }
    }
    
    
    /**
     * Broadcasts an error with the current status.
     */
    private void broadcastError(final String filename, 
                                final String playlistId) 
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
            "com.callevio.khotablharamayinaqwa.Audio93561.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers which step failed, for example NOT_FOUND, ERROR_SAVING or
        // CANCELLED_EXPANDING.
        broadcastIntent.putExtra(
            "com.callevio.khotablharamayinaqwa.PlaylistManager.extra.STATUS", status.name());
        // Extras are added only when known; an expansion error sends a playlist id and no
        // filename.
        if (filename != null) {
            broadcastIntent.putExtra(
                "com.callevio.khotablharamayinaqwa.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(
                "com.callevio.khotablharamayinaqwa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }
    

    /**
     * Static queryable for playlist expanding status.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (getStatus(context) == ExpandStatus.EXPANDING);
    }
    
    
    /**
     * Static queryable for playlist loading/expanding status.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final ExpandStatus status = getStatus(context);
        return (status == ExpandStatus.LOADING || status == ExpandStatus.EXPANDING);
    }
    
    
    /**
     * Static queryable for playlist saving/expanding status.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final ExpandStatus status = getStatus(context);
        return (status == ExpandStatus.SAVING || status == ExpandStatus.EXPANDING);
    }
    

    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    
    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // A save in progress is allowed to finish; otherwise an active read or write is cancelled
        // so the worker stops.
        if (status != ExpandStatus.SAVING && loader != null
                && (loader.isReading() || loader.isWriting())) {
            loader.mode = 
                Playlist.PlaylistStore.StoreMode.CANCELLED;
        }
        // Stops an expansion that is still queued or running when the service is destroyed.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    
    /** 
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            Playlist playlist;
            final String action = intent.getAction();
            if ("com.callevio.khotablharamayinaqwa.Audio93561.PlaylistManager.action.LOAD".equals(action)) {
                // Load a playlist from storage, in the background.
                setStatus(ExpandStatus.LOADING);
                final String filename = intent.getStringExtra(
                    "com.callevio.khotablharamayinaqwa.PlaylistManager.extra.FILENAME");
                // The default age limit is 24 * 60 * 60 * 1000 = 86,400,000 ms; a caller can pass
                // 0 or less to accept a file of any age.
                final long msAllowedAge = intent.getLongExtra(
                    "com.callevio.khotablharamayinaqwa.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                    24 * 60 * 60 * 1000); // 24h 
                
                // A missing or empty filename is reported as ERROR_LOADING without touching
                // storage.
                if (filename == null || "".equals(filename)) {
                    setStatus(ExpandStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    playlist = loadPlaylist(filename, msAllowedAge);
                    // Cancellation is checked after loading because a CANCEL may arrive while the
                    // load runs; it is seen through the flag, the store's mode or a cancelled
                    // builder.
                    if (cancelled || (loader != null && loader.isCancelled()) || 
                                     (expander != null && expander.isCancelled())) 
                    {
                        setStatus(ExpandStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        // A null playlist means the file was missing, stale or unreadable; the
                        // status set by loadPlaylist tells receivers which case applies.
                        if (playlist != null) {
                            // Notify that the playlist has been loaded.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                "com.callevio.khotablharamayinaqwa.Audio93561.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast is sent, so
                            // receivers reading getCurrentPlaylist get the new one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(
                                "com.callevio.khotablharamayinaqwa.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                        else {
                            // Notify that the playlist data couldn't be retrieved.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                "com.callevio.khotablharamayinaqwa.Audio93561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(
                                "com.callevio.khotablharamayinaqwa.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra(
                                "com.callevio.khotablharamayinaqwa.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            
            else if ("com.callevio.khotablharamayinaqwa.Audio93561.PlaylistManager.action.EXPAND".equals(action)) {
                // Expand the current Playlist, in the background 
                // (using resources available to this local service instance).
                setStatus(ExpandStatus.EXPANDING);
                playlist = null;
                // A local copy keeps the same playlist for the whole expansion even if
                // setCurrentPlaylist is called meanwhile.
                final Playlist current = currentPlaylist;
                if (current == null) {
                    setStatus(ExpandStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    final String id = current.id;
                    // The four ids default to 0, which is not a valid resource id, so
                    // getStringArray throws Resources.NotFoundException unless the caller supplies
                    // all four.
                    final int filesResId = intent.getIntExtra(
                        "com.callevio.khotablharamayinaqwa.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                        "com.callevio.khotablharamayinaqwa.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                        "com.callevio.khotablharamayinaqwa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                        "com.callevio.khotablharamayinaqwa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    
                    final String filename = intent.getStringExtra(
                        "com.callevio.khotablharamayinaqwa.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a filename that is not empty; a null filename
                    // passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && 
                        intent.getBooleanExtra(
                            "com.callevio.khotablharamayinaqwa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
            
                    // Checked before building, so an EXPAND queued after a CANCEL does no work.
                    if (cancelled) {
                        setStatus(ExpandStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    }
                    else if (current != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(
                                current.id, current.ownerClassName);
                            if (expander != null) {
                                final String[] files = 
                                    resources.getStringArray(filesResId);
                                final String[] titles = 
                                    resources.getStringArray(titlesResId);
                                final String[] descriptions = 
                                    resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = 
                                    resources.getStringArray(trackTypesResId);
                                // The builder copies the folder and the three modes from the
                                // current playlist, then adds tracks from the four arrays, whose
                                // entries are passed in matching order.
                                final Playlist.PlaylistBuilder builder = expander;
                                builder.path = current.folder;
                                builder.expandMode = current.expandMode;
                                builder.shuffleMode = current.shuffleMode;
                                builder.repeatMode = current.repeatMode;
                                playlist = builder
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }
                    // A build cancelled from the main thread discards its result and keeps the old
                    // current playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(ExpandStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else if (playlist != null) { // we have an expanded playlist
                        setStatus(ExpandStatus.EXPANDED);
                        if (playlist != null) {
                            // Notify that the playlist has been expanded.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                "com.callevio.khotablharamayinaqwa.Audio93561.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before receivers are
                            // notified.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(
                                "com.callevio.khotablharamayinaqwa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save happens after the PLAYLIST_EXPANDED broadcast and sends its own
                        // PLAYLIST_SAVED or error broadcast.
                        if (saveAfterExpanding) { // save the expanded playlist
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(ExpandStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
            }
            
            else if ("com.callevio.khotablharamayinaqwa.Audio93561.PlaylistManager.action.SAVE".equals(action)) {
                // Saves the current Playlist, in the background.
                setStatus(ExpandStatus.SAVING);
                final String filename = intent.
                    getStringExtra("com.callevio.khotablharamayinaqwa.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current; if none has been loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            
            else if ("com.callevio.khotablharamayinaqwa.Audio93561.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }
    
    
    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(final Intent intent, 
                              final int flags, 
                              final int startId) 
    {
        // This runs on the main thread before the intent is queued, so a CANCEL takes effect while
        // a long load or expansion is still running.
        if (intent != null && 
            "com.callevio.khotablharamayinaqwa.Audio93561.PlaylistManager.action.CANCEL".equals(intent.getAction())) 
        {
            cancelled = true;
            if (loader != null) {
                loader.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf ends the service once queued work returns; onDestroy then cancels anything
            // still active.
            stopSelf();
        }
        // Every intent, CANCEL included, is passed on and queued; in onHandleIntent a CANCEL does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    
    
}
