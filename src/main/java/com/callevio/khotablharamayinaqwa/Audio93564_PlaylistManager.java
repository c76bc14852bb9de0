/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome by broadcast. onHandleIntent dispatches on the intent action. LOAD reads a file through
 * a PlaylistStore, checks its age and makes it the static current playlist. EXPAND rebuilds the
 * current playlist with tracks from four string-array resources through a PlaylistBuilder, and can
 * then save it. SAVE writes the current playlist. Each status change is kept in a volatile field
 * and in private shared preferences, so other components can poll it through the static helpers,
 * while CANCEL is acted on in onStartCommand.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 *
 */
public class Audio93564_PlaylistManager extends IntentService {

	/**
	 * Mirrors the last status written to preferences; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast read this field, so setStatus has to run before them.
	 */
	private volatile ExpandStatus status = ExpandStatus.UNKNOWN;
	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Hold the store and builder currently in use so onStartCommand and onDestroy can cancel them
	 * from another thread.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Static so the playlist survives between requests and service instances; LOAD sets it, EXPAND
	 * reads and replaces it, SAVE writes it out.
	 */
	private static Playlist currentPlaylist;

	@SuppressWarnings("unused")
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@SuppressWarnings("unused")
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		// Taken before the load so the file's age is measured from when the request started.
		long currentTime = System.currentTimeMillis();
		Playlist retVal = null;
		loader = new Playlist.PlaylistStore();
		if( loader != null ) {
			try {
				loader.load(this, filename);
				if( loader.isCancelled() || loader.isFailed() ) {
					// abort
					setStatus(ExpandStatus.ERROR_LOADING);
				}else {
					boolean tooOld = false;
					// Example: a timestamp 1000 ms in the past with maxAge 86400000 is fresh. A
					// negative age means the timestamp is in the future and is also treated as
					// stale. A maxAge of zero or less skips the check.
					long ageOfFile = currentTime - loader.timestamp;
					if(maxAge > 0) {
						if(ageOfFile < 0 || ageOfFile > maxAge) {
							// Playlist file too old to use.
							tooOld = true;
						}
					}
					if(tooOld) {
						setStatus(ExpandStatus.STALE);
					}else {
						// This is the only path that returns a playlist; STALE, NOT_FOUND and
						// ERROR_LOADING all return null, and the caller tells them apart by the
						// status.
						retVal = loader.getPlaylist(this);
						setStatus(ExpandStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(ExpandStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ExpandStatus.ERROR_LOADING);
			}
		}
		return retVal;
	}
	
	@SuppressWarnings("unused")
	static void setCurrentPlaylist(Playlist playlist)
	{
		// Lets other code install a playlist that EXPAND and SAVE will then work on.
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean failed = false;
		// A null playlist or a null or empty filename skips the write and goes straight to
		// ERROR_SAVING.
		if(playlist != null && filename !=null && ! "".equals(filename)) {
			setStatus(ExpandStatus.SAVING);
			// Replacing loader means a CANCEL arriving now targets this store.
			loader = new Playlist.PlaylistStore(playlist);
			if(loader != null ) {
				try {
					loader.save(this, filename);
					setStatus(ExpandStatus.SAVED);
					// Sent only after save returns without an exception.
					Intent broadcastPlaylistSaved = new Intent();
					broadcastPlaylistSaved.setAction("com.callevio.khotablharamayinaqwa.Audio93564.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastPlaylistSaved.putExtra("com.callevio.khotablharamayinaqwa.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastPlaylistSaved);
				} catch (IOException e) {
					e.printStackTrace();
					failed = true;
				}
			}else {
				return;
			}
		}else {
			// Will notify of error below
			failed = true; 
		}
		// The error broadcast carries ERROR_SAVING and the filename, which may be null.
		if(failed) {
			setStatus(ExpandStatus.ERROR_SAVING);
			broadcastError(filename,null);
		}
	}

	private void setStatus(ExpandStatus status)
	{
		this.status = status;
		// commit writes before returning, so a getStatus call made afterwards sees the new value.
		SharedPreferences sharedPref = getSharedPreferences("com.callevio.khotablharamayinaqwa.Audio93564.PlaylistManager",Context.MODE_PRIVATE);
		if(sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Read from preferences rather than the field, so callers need only a context, not the service
	 * instance.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		ExpandStatus status = getStatus(context);
		return (status == ExpandStatus.SAVING || status == ExpandStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		ExpandStatus status = getStatus(context);
		return (status == ExpandStatus.LOADING || status == ExpandStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		ExpandStatus status = getStatus(context);
		return (status== ExpandStatus.EXPANDING);
	}
	
	// Reads the status persisted in the shared preferences.
	static ExpandStatus getStatus(ContextWrapper context)
	{
		ExpandStatus retVal = ExpandStatus.UNKNOWN;
		SharedPreferences sharedPref = context.getSharedPreferences("com.callevio.khotablharamayinaqwa.Audio93564.PlaylistManager",Context.MODE_PRIVATE);
		if(sharedPref != null && sharedPref.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored text is not a constant name.
			retVal = ExpandStatus.valueOf(sharedPref.getString("STATUS", ExpandStatus.UNKNOWN.name()));
		}
		return retVal;
	}
	
	private void broadcastError(String fileName, String playlistId)
	{
		Intent intentError = new Intent();
		intentError.setAction("com.callevio.khotablharamayinaqwa.Audio93564.PlaylistManager.broadcast.ERROR");
		intentError.addCategory(Intent.CATEGORY_DEFAULT);
		intentError.putExtra("com.callevio.khotablharamayinaqwa.PlaylistManager.extra.STATUS", status.name());
		if(fileName != null) {
			intentError.putExtra("com.callevio.khotablharamayinaqwa.PlaylistManager.extra.FILENAME", fileName);
		}
		if(playlistId != null) {
			intentError.putExtra("com.callevio.khotablharamayinaqwa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intentError);
	}
	
	
	public Audio93564_PlaylistManager() {
		// Names the worker thread.
		super("Audio93564_PlaylistManager");

	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A store that is reading or writing is marked cancelled unless the status is SAVING, so a
		// save in progress is not interrupted on shutdown.
		if(status != ExpandStatus.SAVING && loader != null) {
			if(loader.isReading() || loader.isWriting()) {
				loader.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
			}
		}
		if(expander != null) {
			if(expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.callevio.khotablharamayinaqwa.Audio93564.PlaylistManager.action.LOAD".equals(action)) {   // LOAD
				setStatus(ExpandStatus.LOADING);
				final String filename = intent.getStringExtra("com.callevio.khotablharamayinaqwa.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, i.e. 24 hours.
				final long maxAge = intent.getLongExtra("com.callevio.khotablharamayinaqwa.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist loadedPlaylist = null;
				// We really require a filename.
				if( filename == null || "".equals(filename) ) {
					setStatus(ExpandStatus.ERROR_LOADING);
					broadcastError(filename,null);
				}else {
					loadedPlaylist = loadPlaylist(filename, maxAge);
					// Cancellation wins over a successful load: the loaded playlist is dropped and
					// never becomes current.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
						setStatus(ExpandStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					}else if(loadedPlaylist != null) {
						Intent broadcastPlaylistLoaded = new Intent();
						broadcastPlaylistLoaded.setAction("com.callevio.khotablharamayinaqwa.Audio93564.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = loadedPlaylist;
						broadcastPlaylistLoaded.putExtra("com.callevio.khotablharamayinaqwa.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastPlaylistLoaded);
					}else {
						Intent broadcastPlaylistNotLoaded = new Intent();
						broadcastPlaylistNotLoaded.setAction("com.callevio.khotablharamayinaqwa.Audio93564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left, such as STALE or NOT_FOUND.
						broadcastPlaylistNotLoaded.putExtra("com.callevio.khotablharamayinaqwa.PlaylistManager.extra.STATUS", status.name());
						broadcastPlaylistNotLoaded.putExtra("com.callevio.khotablharamayinaqwa.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastPlaylistNotLoaded);
					}
				}
				
			}else if("com.callevio.khotablharamayinaqwa.Audio93564.PlaylistManager.action.EXPAND".equals(action)) { // EXPAND

				setStatus(ExpandStatus.EXPANDING);
				// Can only expand current playlist.
				final Playlist plLoaded = currentPlaylist;
				Playlist expandedPlaylist = null;
				if(plLoaded != null) {
					final String expandedPlaylistId = plLoaded.id;
					final int filesId = intent.getIntExtra("com.callevio.khotablharamayinaqwa.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra("com.callevio.khotablharamayinaqwa.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsId = intent.getIntExtra("com.callevio.khotablharamayinaqwa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesId = intent.getIntExtra("com.callevio.khotablharamayinaqwa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.callevio.khotablharamayinaqwa.PlaylistManager.extra.FILENAME");
					// With the flag set and a null filename this is still true, and savePlaylist
					// then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.callevio.khotablharamayinaqwa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if(cancelled) {
						setStatus(ExpandStatus.CANCELLED_EXPANDING);
						broadcastError(null,plLoaded.id);
						return;
					}else if(plLoaded != null) {
						Resources resources = getResources();
						if(resources != null) {
							// The builder keeps the loaded playlist's id and owner class, so the
							// expanded playlist replaces it under the same id.
							expander = new Playlist.PlaylistBuilder(plLoaded.id, plLoaded.ownerClassName);
							if(expander != null) {
								String [] files = resources.getStringArray(filesId);
								String [] titles = resources.getStringArray(titlesId);
								String [] descriptions = resources.getStringArray(descriptionsId);
								String [] trackTypes = resources.getStringArray(trackTypesId);
								// Carry the loaded playlist's settings over to the expanded one.
								expander.path = plLoaded.folder; 
								expander.expandMode = plLoaded.expandMode;
								expander.shuffleMode = plLoaded.shuffleMode; 
								expander.repeatMode = plLoaded.repeatMode; 
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}else {
								// expandedPlaylist remains null.
							}
						}else {
							// expandedPlaylist remains null.
						}
					}else {
						// expandedPlaylist remains null.
					}
					// A builder cancelled from onStartCommand during addTracks or build ends here,
					// whatever the build returned.
					if(expander != null && expander.isCancelled()) {
						// cancelled.
						setStatus(ExpandStatus.CANCELLED_EXPANDING);
						broadcastError(null,expandedPlaylistId);
					}else {
						if(expandedPlaylist != null ) {
							setStatus(ExpandStatus.EXPANDED);
							if(expandedPlaylist != null) {
								Intent broadcastPlaylistExpanded = new Intent();
								broadcastPlaylistExpanded.setAction("com.callevio.khotablharamayinaqwa.Audio93564.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced only on success and before saving, so a later SAVE
								// writes the expanded playlist.
								currentPlaylist = expandedPlaylist;
								broadcastPlaylistExpanded.putExtra("com.callevio.khotablharamayinaqwa.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								sendBroadcast(broadcastPlaylistExpanded);
							}
							// Saving overwrites the EXPANDED status with SAVING, then SAVED or
							// ERROR_SAVING.
							if(saveAfterExpanding) {
								savePlaylist(expandedPlaylist,filename);
							}
						}else {
							setStatus(ExpandStatus.ERROR_EXPANDING);
							broadcastError(null,expandedPlaylistId);
						}
					}
				}else {
					// EXPAND needs a current playlist from a prior LOAD or setCurrentPlaylist.
					setStatus(ExpandStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			}else if("com.callevio.khotablharamayinaqwa.Audio93564.PlaylistManager.action.SAVE".equals(action)) { // SAVE
				// A null current playlist leads savePlaylist to report ERROR_SAVING.
				setStatus(ExpandStatus.SAVING);
				final Playlist p = currentPlaylist;
				final String filename = intent.getStringExtra("com.callevio.khotablharamayinaqwa.PlaylistManager.extra.FILENAME");
				savePlaylist(p,filename);
			}else if("com.callevio.khotablharamayinaqwa.Audio93564.PlaylistManager.action.CANCEL".equals(action)) { // CANCEL
				// Value is set in call to onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so cancellation
		// reaches work already running on the worker thread; the queued CANCEL intent is later
		// ignored by onHandleIntent.
		if(intent != null && "com.callevio.khotablharamayinaqwa.Audio93564.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if(loader != null) {
				loader.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			// Asks the service to stop, after which onDestroy runs its own cancellation of the
			// store and builder.
			stopSelf();
		}
		// The superclass queues the intent for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
