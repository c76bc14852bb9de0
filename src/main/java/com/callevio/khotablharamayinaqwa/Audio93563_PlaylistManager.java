package com.callevio.khotablharamayinaqwa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE intents one at a time on a worker thread. Progress is persisted in
 * shared preferences so the static helpers can report it without a service instance.
 */
public class Audio93563_PlaylistManager extends IntentService {

    /**
     * Static, so it is shared by every instance and by callers. It changes only on a successful
     * load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Returns UNKNOWN when nothing has been stored. A stored name that matches no ExpandStatus
     * constant makes valueOf throw.
     */
    static ExpandStatus readStatus(ContextWrapper context) {
        ExpandStatus retVal = ExpandStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(EXPANDSTATUS_PREF)) {
                String statusName = settings.getString(EXPANDSTATUS_PREF, ExpandStatus.UNKNOWN.name());
                retVal = ExpandStatus.valueOf(statusName);
            }
        }
        return retVal;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean retVal = (readStatus(context) == ExpandStatus.EXPANDING);
        return retVal;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        ExpandStatus status = readStatus(context);
        boolean retVal = (status == ExpandStatus.LOADING) || (status == ExpandStatus.EXPANDING);
        return retVal;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        ExpandStatus status = readStatus(context);
        boolean retVal = (status == ExpandStatus.SAVING) || (status == ExpandStatus.EXPANDING);
        return retVal;
    }

    public Audio93563_PlaylistManager() {
        super("Audio93563_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

	@Override
	public void onDestroy() {
    	// An active save is left to finish. Only a read, or a write outside SAVING, is marked
    	// cancelled.
    	if ((status != ExpandStatus.SAVING) 
    			&& (playlistFile != null) && (playlistFile.isReading() || playlistFile.isWriting())) {
    		playlistFile.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
    	}

    	if ((expander != null) && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}

    	super.onDestroy();
	}


    // Generate the tasks to be done on the work queue.
    // This is where all the work should be done.
	private volatile ExpandStatus status = ExpandStatus.UNKNOWN;
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	saveStatus(ExpandStatus.LOADING);
            	
                String filename = intent.getStringExtra(EXTRA_FILENAME); 
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if ((filename == null) || "".equals(filename)) {
                	saveStatus(ExpandStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                	// Try to (re)load the saved playlist.
                	Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
                	
                    // Checked after loading because onStartCommand can set these flags from the
                    // main thread while the load runs here. Cancellation wins over whatever
                    // loadPlaylist returned.
                    if (cancelled ||
                    		((playlistFile != null) && playlistFile.isCancelled()) ||
                    		((expander != null) && expander.isCancelled())) {
                    	
                    	saveStatus(ExpandStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (newPlaylist == null) {
                    	// Playlist wasn't found, was stale, or couldn't be loaded. 
                    	// Broadcast a message with the current ExpandStatus.
        	            Intent broadcast = new Intent();
        	            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        	            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        	            // The status here is whatever loadPlaylist last saved: STALE, NOT_FOUND or
        	            // ERROR_LOADING.
        	            broadcast.putExtra(EXTRA_STATUS, status.name());
        	            broadcast.putExtra(EXTRA_FILENAME, filename);
        	            sendBroadcast(broadcast);
                    }
                	else {
                		// We've successfully loaded the playlist.
    	                if (newPlaylist != null) {
    	        	        // Make the loaded playlist current and notify listeners.
    	        	        Intent broadcast = new Intent();
    	        	        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
    	        	        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	        	        // The playlist is made current before the broadcast is sent, so
    	        	        // receivers see it. The saved status stays FRESH.
    	        	        currentPlaylist = newPlaylist;
    	        	        broadcast.putExtra(EXTRA_FILENAME, filename);
    	        	        sendBroadcast(broadcast);
    	                }
                	}
                }
            } 
            else if (ACTION_EXPAND.equals(action)) {
            	saveStatus(ExpandStatus.EXPANDING);

            	String basePlaylistId = null;
            	Playlist expandedPlaylist = null;
            	// A local copy, so a concurrent setCurrentPlaylist cannot change the base partway
            	// through expanding.
            	Playlist basePlaylist = currentPlaylist;
            	if (basePlaylist != null) {
	                // A missing extra yields 0, which is not a valid resource id. Callers must
	                // supply all four arrays.
	                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // A null filename passes this test, in which case savePlaylist reports
	                // ERROR_SAVING.
	                boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
	                String[] filenames = null;
	                String[] titles = null;
	                String[] descriptions = null;
	                String[] trackTypeNames = null;
	                
	                basePlaylistId = basePlaylist.id;
	                
            		if (cancelled) {
                    	saveStatus(ExpandStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                        return;
            		}
	                else {
	                    Resources res = getResources();
	                    if (res != null) {
	                        // Kept in a field so onStartCommand and onDestroy can cancel the build
	                        // while it runs.
	                        expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.ownerClassName);
	                        if (expander != null) {
		                        filenames = res.getStringArray(filesResId);
		                        titles = res.getStringArray(titlesResId);
		                        descriptions = res.getStringArray(descriptionsResId);
		                        trackTypeNames = res.getStringArray(trackTypesResId);
		                        expander.path = basePlaylist.folder;
		                        expander.expandMode = basePlaylist.expandMode;
		                        expander.shuffleMode = basePlaylist.shuffleMode;
		                        expander.repeatMode = basePlaylist.repeatMode;
		                        expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypeNames).build();
	                        }
	                    }
	                }

	            	// A cancelled build is reported as cancelled even if it returned a playlist.
	            	if ((expander != null) && expander.isCancelled()) {
	                	saveStatus(ExpandStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, basePlaylistId);
	            	}
	                else if (expandedPlaylist == null) {
	                	saveStatus(ExpandStatus.ERROR_EXPANDING);
	                    broadcastError(null, basePlaylistId);
	                }
	                else {
	                    // Make the expanded playlist current and notify listeners with its id.
	                	saveStatus(ExpandStatus.EXPANDED);
	                    if (expandedPlaylist != null) {
	                        Intent broadcast = new Intent();
	                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                        // Replaced before broadcasting, so receivers reading
	                        // getCurrentPlaylist get the expanded list.
	                        currentPlaylist = expandedPlaylist;
	                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	                        sendBroadcast(broadcast);
	                    }

	                    // Runs after the EXPANDED broadcast. The status then moves to SAVING and
	                    // then to SAVED or ERROR_SAVING.
	                    if (saveAfterExpanding) {
	                        savePlaylist(expandedPlaylist, filename);
	                    }
	                }
            	}
            	else {
                	// EXPAND needs a current playlist, usually from an earlier LOAD. The error
                	// carries neither filename nor id.
                	saveStatus(ExpandStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
            	}
            } 
            else if (ACTION_SAVE.equals(action)) {
            	// Saved here so a null or empty filename is still seen as SAVING until
            	// savePlaylist reports the error.
            	saveStatus(ExpandStatus.SAVING);

            	String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } 
            else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand.
            }
        }
    }

	private volatile boolean cancelled;
    /**
     * Sets the field and persists the status with a synchronous commit, so the static readers
     * called from other components see the new value as soon as this returns.
     */
    private void saveStatus(ExpandStatus newStatus) {
    	status = newStatus;
        SharedPreferences settings = 
        	getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
	            editor.putString(EXPANDSTATUS_PREF, newStatus.name());
	        	editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the current status, so callers save the failing status before
     * calling this.
     */
    private void broadcastError(String filename, String basePlaylistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (basePlaylistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, basePlaylistId);
        }
    	sendBroadcast(broadcast);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist newPlaylist = null;
    	
    	// A fresh store for each load, held in the field so a cancel can reach it.
    	playlistFile = new Playlist.PlaylistStore();
    	if (playlistFile != null) {
	    	try {
	    		// Taken before the load so the time spent reading does not count toward the
	    		// playlist's age.
	    		long now = System.currentTimeMillis();
	    		playlistFile.load(this, filename);
	    		
	    		// Both cancelled and failed loads are reported as ERROR_LOADING here.
	    		// onHandleIntent then decides whether the result counts as cancelled.
	    		if (playlistFile.isCancelled() ||
	    				playlistFile.isFailed()) {
	    			// Nothing to return.
	    			saveStatus(ExpandStatus.ERROR_LOADING);
	    		}
	    		else {
		    		long ageMillis = (now - playlistFile.timestamp);
		    		// A maxAgeMillis of zero or less skips the check. A negative age, meaning a
		    		// timestamp in the future, counts as stale. With the default of 86,400,000 ms,
		    		// a file saved 25 hours ago has an age of 90,000,000 ms and is STALE.
		    		if ((maxAgeMillis > 0) 
		    				&& ((ageMillis < 0) 
		    						|| (ageMillis > maxAgeMillis))) {
		            	saveStatus(ExpandStatus.STALE);
		        	}
		    		else {
			    		newPlaylist = playlistFile.getPlaylist(this);
		            	saveStatus(ExpandStatus.FRESH);
		    		}
	    		}
	    	}
	    	catch (FileNotFoundException e) {
	        	saveStatus(ExpandStatus.NOT_FOUND);
	    	}
	    	catch (IOException e) {
	    		e.printStackTrace();
	        	saveStatus(ExpandStatus.ERROR_LOADING);
	    	}
    	}

    	return newPlaylist;
    }
    
    /**
     * A null playlist or a null or empty filename skips the save and falls through to ERROR_SAVING
     * plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) 
    	 && (filename != null) && !"".equals(filename)) {

        	saveStatus(ExpandStatus.SAVING);

        	playlistFile = new Playlist.PlaylistStore(playlist);

        	if (playlistFile == null) {
        		return;
        	}

        	try {
        		playlistFile.save(this, filename);
            	saveStatus(ExpandStatus.SAVED);
            	
	    		Intent broadcast = new Intent();
	    		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
	    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    		broadcast.putExtra(EXTRA_FILENAME, filename);
	    		sendBroadcast(broadcast);
	    		// Returning here keeps the error path below from running after a successful save.
	    		return;
        	}
        	catch (IOException e) {
        		e.printStackTrace();
        	}
        }

    	saveStatus(ExpandStatus.ERROR_SAVING);
    	broadcastError(filename, null);
	}
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so a cancel reaches work already
        // in progress on the worker thread instead of waiting in the queue behind it. The CANCEL
        // intent is still queued by super and later does nothing in onHandleIntent.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
        	// Never reset, so every later LOAD or EXPAND handled by this instance reports
        	// cancelled.
        	cancelled = true;

        	if (playlistFile != null) {
        		playlistFile.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
        	}

        	if (expander != null) {
        		expander.cancel();
        	}

        	stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
	}

	private volatile Playlist.PlaylistStore playlistFile;
	private volatile Playlist.PlaylistBuilder expander;


	// ========================================================
	// Constants

    // ========================================================================
    // Constants -- PlaylistManager Actions, actions accepted by this IntentService
	// ========================================================================
    private static final String ACTION_BASE =
		"com.callevio.khotablharamayinaqwa.Audio93563.PlaylistManager.action";

    static final String ACTION_LOAD = ACTION_BASE + ".LOAD";
    static final String ACTION_SAVE = ACTION_BASE + ".SAVE";
    static final String ACTION_EXPAND = ACTION_BASE + ".EXPAND";
    static final String ACTION_CANCEL = ACTION_BASE + ".CANCEL";

    
    // ========================================================================
    // Constants -- PlaylistManager Extras, data accepted by this IntentService
	// ========================================================================
    private static final String EXTRA_BASE =
		"com.callevio.khotablharamayinaqwa.PlaylistManager.extra";

	/**
	 * <p>
	 * The <code>EXTRA_MAX_AGE_MILLISECS</code> 
	 * is the maximum number of milliseconds
	 * allowed for a saved playlist to be considered "fresh".
	 * After that period of time, an out-of-date playlist will be considered stale.
	 * A value of zero or less disables the check.
	 * </p>
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".MAX_AGE_MILLISECS";

	// Persistence constants follow.
    static final String SHARED_PREFS = "com.callevio.khotablharamayinaqwa.Audio93563.PlaylistManager";
    static final String EXPANDSTATUS_PREF = "STATUS";
    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;


	/**
	 * <p>
	 * <code>FILES_RES_ID</code> 
	 * is the id of a <strong>String-Array Resource</strong><br>
	 * holding the file names of the tracks to add when expanding.
	 * </p>
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".FILES_RES_ID";

	/**
	 * <p>
	 * <code>TITLES_RES_ID</code> 
	 * is the id of a <strong>String-Array Resource</strong><br>
	 * holding the titles of the tracks to add when expanding.
	 * </p>
	 */
	public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".TITLES_RES_ID";

	/**
	 * <p>
	 * <code>DESCRIPTIONS_RES_ID</code> 
	 * is the id of a <strong>String-Array Resource</strong><br>
	 * holding the descriptions of the tracks to add when expanding.
	 * </p>
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".DESCRIPTIONS_RES_ID";

    /**
     * <p>
	 * <code>TRACK_TYPES_RES_ID</code> 
     * is the id of a <strong>String-Array Resource</strong><br>
     * holding the track types of the tracks to add when expanding.
     * </p>
     */
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".TRACK_TYPES_RES_ID";

    /**
     * <p>
	 * <code>FILENAME</code> 
	 * is the filename to be associated with the playlist when the playlist is stored in a file.
	 * </p>
     */
	public static final String EXTRA_FILENAME = EXTRA_BASE + ".FILENAME";

    /**
     * <p>
	 * <code>SAVE_AFTER_EXPANDING</code> 
	 * requests that the playlist be saved after the EXPAND operation is finished.
	 * </p>
     */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".SAVE_AFTER_EXPANDING";
	
    /**
     * <p>
	 * <code>STATUS</code> 
	 * is the status name sent with {@link #BROADCAST_ERROR} 
	 * and {@link #BROADCAST_PLAYLIST_NOT_LOADED} messages.
	 * </p>
     */
	public static final String EXTRA_STATUS = EXTRA_BASE + ".STATUS";
	
    /**
     * <p>
	 * <code>PLAYLIST_ID</code> 
	 * identifies the Audio93563 playlist.
	 * </p>
     */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".PLAYLIST_ID";
	
    // ========================================================================
    // Constants -- PlaylistManager BroadCasts, broadcast by this IntentService
	// ========================================================================
    private static final String BROADCAST_BASE =
		"com.callevio.khotablharamayinaqwa.Audio93563.PlaylistManager.broadcast";

    /**
     * <p>
	 * <code>PLAYLIST_NOT_LOADED</code> is broadcast 
	 * when a playlist was not loaded successfully.<br>
	 * A value in {@link ExpandStatus ExpandStatus} is included in the {@link #EXTRA_STATUS} extra.
	 * </p>
	 * <p>For convenience, the broadcast also includes the filename in the {@link #EXTRA_FILENAME EXTRA_FILENAME} extra.
	 * </p>
     */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + ".PLAYLIST_NOT_LOADED";

    /**
     * <p>
	 * <code>PLAYLIST_LOADED</code> is broadcast 
	 * when the current playlist has finished loading successfully.
	 * </p>
	 * <p>The broadcast includes the filename in the {@link #EXTRA_FILENAME EXTRA_FILENAME} extra.
	 * </p>
     */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + ".PLAYLIST_LOADED";

    /**
     * <p>
	 * <code>PLAYLIST_EXPANDED</code> is broadcast 
	 * when the current playlist has been expanded.
	 * </p>
	 * <p>The broadcast includes the playlist id in the {@link #EXTRA_PLAYLIST_ID EXTRA_PLAYLIST_ID} extra.
	 * </p>
     */
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + ".PLAYLIST_EXPANDED";

    /**
     * <p>
	 * <code>PLAYLIST_SAVED</code> is broadcast 
	 * when the playlist has been saved.
	 * </p>
	 * <p>The broadcast includes the filename in the {@link #EXTRA_FILENAME EXTRA_FILENAME} extra.
	 * </p>
     */
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + ".PLAYLIST_SAVED";
	
	/**
	 * <p>
	 * <code>ERROR</code> is broadcast 
	 * when loading, saving, or expanding the playlist failed or was cancelled.<br>
	 * A value in {@link ExpandStatus ExpandStatus} is included in the {@link #EXTRA_STATUS} extra.
	 * </p>
	 * <p>When known, the filename is included in the {@link #EXTRA_FILENAME EXTRA_FILENAME} extra
	 * and the playlist id in the {@link #EXTRA_PLAYLIST_ID EXTRA_PLAYLIST_ID} extra.
	 * </p>
     */
	public static final String BROADCAST_ERROR = BROADCAST_BASE + ".ERROR";
}
