/*
 * IntentService that loads, expands and saves one shared Playlist on its worker thread, one intent
 * at a time, and reports each outcome by broadcast. Every step writes an ExpandStatus both to the
 * status field and to a private SharedPreferences entry, so other components can poll progress
 * through readStatus and the isExpanding-style helpers without binding to the service. The
 * playlist itself lives in the static currentPlaylist: LOAD and EXPAND replace it before
 * broadcasting, and SAVE writes it to a file. CANCEL is handled on the main thread in
 * onStartCommand, which sets a flag and cancels the running PlaylistStore or PlaylistBuilder, so
 * the worker reports a cancelled status instead of a result.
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

public class Audio93560_PlaylistManager extends IntentService {
	/**
	 * Actions dispatched by onHandleIntent, except CANCEL, which takes effect in onStartCommand
	 * before the intent is queued.
	 */
	public static final String ACTION_LOAD = "com.callevio.khotablharamayinaqwa.Audio93560.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.callevio.khotablharamayinaqwa.Audio93560.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.callevio.khotablharamayinaqwa.Audio93560.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.callevio.khotablharamayinaqwa.Audio93560.PlaylistManager.action.CANCEL";

	/**
	 * All broadcasts carry CATEGORY_DEFAULT. LOADED and SAVED carry EXTRA_FILENAME, EXPANDED
	 * carries EXTRA_PLAYLIST_ID, and NOT_LOADED and ERROR carry EXTRA_STATUS.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.callevio.khotablharamayinaqwa.Audio93560.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.callevio.khotablharamayinaqwa.Audio93560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.callevio.khotablharamayinaqwa.Audio93560.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.callevio.khotablharamayinaqwa.Audio93560.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.callevio.khotablharamayinaqwa.Audio93560.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.callevio.khotablharamayinaqwa.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.callevio.khotablharamayinaqwa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.callevio.khotablharamayinaqwa.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.callevio.khotablharamayinaqwa.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.callevio.khotablharamayinaqwa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * EXPAND reads these four resource ids with getIntExtra, so a missing extra becomes 0.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.callevio.khotablharamayinaqwa.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.callevio.khotablharamayinaqwa.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.callevio.khotablharamayinaqwa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.callevio.khotablharamayinaqwa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Preference file whose PREF_STATUS entry holds ExpandStatus.name() of the latest status.
	 */
	public static final String SHARED_PREFS_NAME = "com.callevio.khotablharamayinaqwa.Audio93560.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in an int before widening to long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; //24 hours
	
	/**
	 * Static, so it outlives each service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read or change them on the main thread.
	 */
	private volatile ExpandStatus status = ExpandStatus.UNKNOWN;
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile boolean cancelled;
	

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	/**
	 * Returns the stored playlist only when the file was read and is young enough; otherwise it
	 * returns null, and the status it writes (STALE, NOT_FOUND or ERROR_LOADING) tells why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMSecs) {
		Playlist pl = null;
		playlistStore = new Playlist.PlaylistStore();
		if (playlistStore != null) {
			try {
				// Age is measured from before the read starts, so a slow read does not make the
				// file look older.
				long loadStart = System.currentTimeMillis();
				playlistStore.load(this, filename);
				boolean fileNotRead = playlistStore.isCancelled() || playlistStore.isFailed(); //Cancelled or failed?
				if (!fileNotRead) {
					// With the default max age, a file written 90,000,000 ms before loadStart
					// gives 90,000,000 > 86,400,000, so it is STALE. A negative age (timestamp
					// after loadStart) is also STALE, and any maxAgeMSecs of 0 or less skips the
					// age check.
					long lastWrittenAge = loadStart - playlistStore.timestamp;
					//If maxAgeMSecs == 0 then we always use the playlist found on disk regardless of age.
					if (maxAgeMSecs > 0 && (lastWrittenAge < 0 || lastWrittenAge > maxAgeMSecs)) {
						updateStatus(ExpandStatus.STALE);
					} else {
						pl = playlistStore.getPlaylist(this);
						updateStatus(ExpandStatus.FRESH);
					}
				} else {
					// The store reported cancellation or failure without throwing, so no playlist
					// is built.
					updateStatus(ExpandStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				//File doesn't exist, can be ignored.
				updateStatus(ExpandStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(ExpandStatus.ERROR_LOADING);
			}
		}
		return pl;
	}
	
	
	/**
	 * Returns UNKNOWN when the preference is absent. A stored string that is not an ExpandStatus
	 * name would make valueOf throw IllegalArgumentException.
	 */
	static ExpandStatus readStatus(ContextWrapper cw) {
		ExpandStatus res = ExpandStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			res = ExpandStatus.valueOf(prefs.getString(PREF_STATUS, ExpandStatus.UNKNOWN.name()));
		}
		return res;
	}
	
	
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	

	/**
	 * Reads the persisted status rather than the instance field, so it works from any
	 * ContextWrapper in the same app.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == ExpandStatus.EXPANDING;
	}
	

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		ExpandStatus status = readStatus(cw);
		return status == ExpandStatus.LOADING || status == ExpandStatus.EXPANDING; 
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		ExpandStatus status = readStatus(cw);
		return status == ExpandStatus.SAVING || status == ExpandStatus.EXPANDING; 
	}
	
	
	/**
	 * Needs a non-null playlist and a non-empty filename; otherwise it records ERROR_SAVING and
	 * sends an error broadcast with whatever filename was given. On success, SAVED is written
	 * before the SAVED broadcast goes out.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl != null && filename != null && !"".equals(filename)) {
			updateStatus(ExpandStatus.SAVING);
			playlistStore = new Playlist.PlaylistStore(pl);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					updateStatus(ExpandStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					this.sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					updateStatus(ExpandStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			updateStatus(ExpandStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	
	/**
	 * commit() writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void updateStatus(ExpandStatus status) {
		//Update field too for easier access.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {			
			SharedPreferences.Editor editor = prefs.edit(); 
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}	
	}
	
	
	/**
	 * Sends the current status field, so each caller runs updateStatus with the failure status
	 * before calling this, as every call site here does.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.sendBroadcast(broadcast);
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		
	}


	/**
	 * While status is SAVING, the store is left alone so a save in progress can finish. A running
	 * load or an expansion is still cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != ExpandStatus.SAVING) { 
			if (playlistStore != null) {
				if (playlistStore.isReading() || playlistStore.isWriting()) {
					//Stop the running load.
					playlistStore.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				//Stop the running expansion.
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}


	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio93560_PlaylistManager() {
		super("Audio93560_PlaylistManager");
	}

	
	/**
	 * Runs on the worker thread, one queued intent at a time. CANCEL intents also arrive here but
	 * do nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			//LOAD is used to asynchronously load a saved playlist.
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before reading, so isLoadingOrExpanding is true for the
				// whole load.
				updateStatus(ExpandStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				//By default, we will discard any saved playlist older than 24 hours.
				long maxAgeMSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist pl = loadPlaylist(filename, maxAgeMSecs);
					// A result is broadcast only if neither the service flag, the store nor the
					// expander was cancelled. Otherwise CANCELLED_LOADING replaces the status
					// loadPlaylist wrote.
					if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (pl != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast, so receivers
							// can fetch it through getCurrentPlaylist.
							currentPlaylist = pl;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							this.sendBroadcast(broadcast);
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left, so receivers can tell a stale
							// file from a missing or unreadable one.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							this.sendBroadcast(broadcast);
						}
					} else {
						updateStatus(ExpandStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// An empty or missing filename fails at once without touching storage.
					updateStatus(ExpandStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(ExpandStatus.EXPANDING);
				Playlist oldPlaylist = currentPlaylist; //Copy it just in case it is set to null while expanding.
				Playlist newPlaylist = null;
				String filename = null;
				String oldPlaylistId = null;
				if (oldPlaylist != null) {
					oldPlaylistId = oldPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename passes this test, so
					// saving is attempted and savePlaylist then records ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (!cancelled && oldPlaylist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// The builder takes the old id and owner class, and the lines below
							// copy the folder and modes, so the expanded playlist keeps the old
							// playlist's identity and settings.
							playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.ownerClassName);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descrs = resources.getStringArray(descrResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.path = oldPlaylist.folder;
								playlistExpander.expandMode = oldPlaylist.expandMode;
								playlistExpander.shuffleMode = oldPlaylist.shuffleMode;
								playlistExpander.repeatMode = oldPlaylist.repeatMode;
								// All four resource arrays are read in full and handed to
								// addTracks before build.
								newPlaylist = playlistExpander
									.addTracks(files, titles, descrs, trackTypes)
									.build();
							}
						}
					} else {
						// Cancelled before any work began, so the method reports and returns
						// without building.
						updateStatus(ExpandStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					// Cancellation during the build, from onStartCommand or onDestroy, takes
					// precedence over any playlist the builder returned.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						updateStatus(ExpandStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId); 
					} else if (newPlaylist != null) {
						updateStatus(ExpandStatus.EXPANDED);
						if (newPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							this.sendBroadcast(broadcast);
						}
						// Saving starts only after the EXPANDED broadcast, so status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						// No playlist was built, either because getResources returned null or
						// because build produced null.
						updateStatus(ExpandStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId); 
					}
				} else {
					// Nothing can be expanded without a current playlist, so the error broadcast
					// has no playlist id.
					updateStatus(ExpandStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist writes SAVING again, or ERROR_SAVING if the playlist or filename is
				// unusable.
				updateStatus(ExpandStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				//Cancelling is handled in onStartCommand().
			}
		}
	}
	
	
	/**
	 * Runs on the main thread as each intent arrives, so CANCEL can act while the worker is busy
	 * with an earlier intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The worker checks this flag in LOAD and EXPAND after the store or builder
				// returns.
				cancelled = true;
				if (playlistStore != null) {					
					//Stop the running load or save.
					playlistStore.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}
		// The intent still goes to IntentService, which queues it for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
