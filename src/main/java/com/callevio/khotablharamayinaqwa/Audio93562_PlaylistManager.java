/*
 * Loads, expands and saves playlists on a background worker thread, driven by LOAD, EXPAND, SAVE
 * and CANCEL action intents. onHandleIntent dispatches on the action and delegates to loadPlaylist
 * and savePlaylist, which each create a Playlist.PlaylistStore held in playlistLoader; EXPAND
 * builds a new playlist from string-array resources with a Playlist.PlaylistBuilder held in
 * playlistExpander. Results go into the static currentPlaylist and are announced by broadcasts for
 * loaded, not loaded, expanded, saved and error. Status changes go through setStatus, which also
 * stores the status name in shared preferences, so the static getStatus helpers can read it from
 * any ContextWrapper. A CANCEL intent is caught in onStartCommand before it is queued, so it can
 * flag work that is already running.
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
 * Service for managing playlists - so they can be loaded/saved asynchronously.
 * 
 */
public class Audio93562_PlaylistManager extends IntentService {

	//
	// Members
	//

	private volatile ExpandStatus status         = ExpandStatus.UNKNOWN;

	/**
	 * Static, so it outlives any one service instance and is shared through getCurrentPlaylist and
	 * setCurrentPlaylist; it is replaced after a successful LOAD or EXPAND.
	 */
	private static Playlist currentPlaylist      = null;

	/**
	 * Both are written on the worker thread and read on the main thread by onStartCommand and
	 * onDestroy to cancel work, hence volatile.
	 */
	private volatile Playlist.PlaylistBuilder   playlistExpander = null;
	private volatile Playlist.PlaylistStore     playlistLoader   = null;

	/**
	 * Set on the main thread by CANCEL and read by the LOAD and EXPAND paths; nothing in this
	 * class sets it back to false.
	 */
	private volatile boolean cancelled = false;

	//
	// Getters
	//

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status rather than the instance field, so callers without a service
	 * reference can query it; it returns UNKNOWN when no status has been stored yet.
	 */
	static ExpandStatus getStatus(ContextWrapper contextWrapper) {

		ExpandStatus status = ExpandStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.callevio.khotablharamayinaqwa.Audio93562.PlaylistManager", 
                Context.MODE_PRIVATE
        );

		if ( ( null != prefs ) && prefs.contains( "STATUS" )) {

			String statusName = prefs.getString(
                    "STATUS", 
                    ExpandStatus.UNKNOWN.name()
            );

			// Enum.valueOf throws IllegalArgumentException if the stored name matches no constant.
			status = ExpandStatus.valueOf( statusName );
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		ExpandStatus status = getStatus( contextWrapper );
		return ( status == ExpandStatus.EXPANDING );
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		boolean loadingOrExpanding = false;
		// EXPANDING counts as busy both here and in isSavingOrExpanding, because an EXPAND may end
		// with a save.
		ExpandStatus status = getStatus( contextWrapper );
		if (( status == ExpandStatus.LOADING  ) ||
			( status == ExpandStatus.EXPANDING )) {
			loadingOrExpanding = true;
		}
		return loadingOrExpanding;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		boolean savingOrExpanding = false;
		ExpandStatus status = getStatus( contextWrapper );
		if (( status == ExpandStatus.SAVING    ) || 
		    ( status == ExpandStatus.EXPANDING )) {
			savingOrExpanding = true;
		}
		return savingOrExpanding;
	}

	//
	// Setters
	//

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	//
	// Constructors
	//

	public Audio93562_PlaylistManager() {
		super("Audio93562_PlaylistManager");
	}

	//
	// Android overrides
	//

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Runs on the main thread when the service stops; the store is flagged only while it is
	 * reading or writing and the status is not SAVING, and the builder only while it is pending or
	 * running.
	 */
	@Override
	public void onDestroy() {

		// (but don't signal to cancel storing if it has already started)
		if (( ExpandStatus.SAVING != status ) && 
			( null != playlistLoader  ) && 
			( playlistLoader.isReading() || playlistLoader.isWriting() )) {
			playlistLoader.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
		}
		if (( null  != playlistExpander  ) &&
			( ( playlistExpander.isPending() ) || ( playlistExpander.isRunning() ) ) ) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Handled here because onHandleIntent processes intents one at a time, so a queued CANCEL
		// would only be seen after the current job had finished.
		if (( intent != null ) && ( "com.callevio.khotablharamayinaqwa.Audio93562.PlaylistManager.action.CANCEL".equals( intent.getAction() ) )) {

			this.cancelled = true;

			if ( null != playlistLoader ) {
				playlistLoader.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
			}
			if ( null != playlistExpander ) {
				playlistExpander.cancel();
			}
			this.stopSelf();
		}

		// The CANCEL intent is still passed on and queued, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if ("com.callevio.khotablharamayinaqwa.Audio93562.PlaylistManager.action.LOAD".equals( action )) {

				this.setStatus( ExpandStatus.LOADING);

				String playlistFileName = intent.getStringExtra(
                        "com.callevio.khotablharamayinaqwa.PlaylistManager.extra.FILENAME" );

				// The default maximum age of 86400000 ms is 24 hours.
				long maxAge = intent.getLongExtra(
                        "com.callevio.khotablharamayinaqwa.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                        86400000L
                );

				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (( null != playlistFileName ) && !"".equals( playlistFileName )) {

					Playlist playlist = null;

					playlist = loadPlaylist( playlistFileName, maxAge);

					// Cancellation is checked after load returns and wins over any result;
					// playlistExpander may still hold a builder from an earlier EXPAND on this
					// instance.
					if ( cancelled ||
						 ( ( null != playlistLoader   ) && playlistLoader.isCancelled() ) ||
						 ( ( null != playlistExpander ) && playlistExpander.isCancelled() )) {

						this.setStatus( ExpandStatus.CANCELLED_LOADING );
						broadcastError( playlistFileName, null );
					}
					else if ( null != playlist ) {

						Intent loadedIntent = new Intent();

						loadedIntent.setAction( "com.callevio.khotablharamayinaqwa.Audio93562.PlaylistManager.broadcast.PLAYLIST_LOADED" );
						loadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// Set before the broadcast, so receivers calling getCurrentPlaylist see
						// the new playlist.
						currentPlaylist = playlist;

						loadedIntent.putExtra( "com.callevio.khotablharamayinaqwa.PlaylistManager.extra.FILENAME", playlistFileName );

						sendBroadcast( loadedIntent );
					} else {

						Intent notLoadedIntent = new Intent();

						notLoadedIntent.setAction( "com.callevio.khotablharamayinaqwa.Audio93562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
						notLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// The status carries the reason set by loadPlaylist, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						notLoadedIntent.putExtra( "com.callevio.khotablharamayinaqwa.PlaylistManager.extra.STATUS", status.name() );
						notLoadedIntent.putExtra( "com.callevio.khotablharamayinaqwa.PlaylistManager.extra.FILENAME", playlistFileName );

						sendBroadcast( notLoadedIntent );
					}
				} else {
					this.setStatus( ExpandStatus.ERROR_LOADING );
					broadcastError( playlistFileName, null );
				}
			} else if ( "com.callevio.khotablharamayinaqwa.Audio93562.PlaylistManager.action.EXPAND".equals( action )) {

				this.setStatus( ExpandStatus.EXPANDING);

				Playlist newPlaylist = null;

				// A local snapshot of the static playlist; it shadows the static field for the
				// rest of this branch.
				Playlist currentPlaylist = getCurrentPlaylist();

				if ( null != currentPlaylist ) {

					String currentPlaylistId = currentPlaylist.id;

					int filesRes        = intent.getIntExtra( "com.callevio.khotablharamayinaqwa.PlaylistManager.extra.FILES_RES_ID", 0 );
					int titlesRes       = intent.getIntExtra( "com.callevio.khotablharamayinaqwa.PlaylistManager.extra.TITLES_RES_ID", 0 );
					int descriptionsRes = intent.getIntExtra( "com.callevio.khotablharamayinaqwa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
					int trackTypesRes   = intent.getIntExtra( "com.callevio.khotablharamayinaqwa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );

					String playlistFileName = intent.getStringExtra( "com.callevio.khotablharamayinaqwa.PlaylistManager.extra.FILENAME" );

					boolean savePlaylist = false;

					// A save is only considered when the filename is not empty; a null filename
					// still reads the flag, and savePlaylist then reports ERROR_SAVING.
					if ( !"".equals( playlistFileName ) ) {
						savePlaylist = intent.getBooleanExtra( 
								"com.callevio.khotablharamayinaqwa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
					}

					// A CANCEL that arrived before building starts ends the job early, without
					// touching resources.
					if ( this.cancelled ) {

						this.setStatus( ExpandStatus.CANCELLED_EXPANDING );
						broadcastError( null, currentPlaylist.id );
						return;

					} else if ( null != currentPlaylist ) {

						Resources res = getResources();

						if ( null != res ) {

							// Kept in a field so that onStartCommand or onDestroy can cancel it
							// while it builds.
							this.playlistExpander = new Playlist.PlaylistBuilder(
									currentPlaylist.id, currentPlaylist.ownerClassName );

							if ( null != playlistExpander ) {

								String [] files = res.getStringArray( filesRes );
								String [] titles = res.getStringArray( titlesRes );
								String [] descriptions = res.getStringArray( descriptionsRes );
								String [] trackTypes = res.getStringArray( trackTypesRes );

								// The folder and the expand, shuffle and repeat modes come from
								// the current playlist; only the tracks come from the resources.
								playlistExpander.path = currentPlaylist.folder;
								playlistExpander.expandMode = currentPlaylist.expandMode;
								playlistExpander.shuffleMode = currentPlaylist.shuffleMode;
								playlistExpander.repeatMode = currentPlaylist.repeatMode;

								newPlaylist = playlistExpander
										.addTracks( files, titles, descriptions, trackTypes )
										.build();
							}
						}
					}

					// A cancelled build reports CANCELLED_EXPANDING even if build returned a
					// playlist.
					if ( ( null != playlistExpander ) && playlistExpander.isCancelled() ) {

						this.setStatus( ExpandStatus.CANCELLED_EXPANDING );
						broadcastError( null, currentPlaylistId );

					} else if ( null == newPlaylist ) {

						this.setStatus( ExpandStatus.ERROR_EXPANDING );
						broadcastError( null, currentPlaylistId );

					} else {

						this.setStatus( ExpandStatus.EXPANDED );

						if ( null != newPlaylist ) {

							Intent expandedIntent = new Intent();

							expandedIntent.setAction( "com.callevio.khotablharamayinaqwa.Audio93562.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
							expandedIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// Qualified with the class name because the local currentPlaylist
							// shadows the static field.
							Audio93562_PlaylistManager.currentPlaylist = newPlaylist;

							expandedIntent.putExtra( "com.callevio.khotablharamayinaqwa.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id );

							sendBroadcast( expandedIntent );
						}
						// The save runs after the EXPANDED broadcast, and savePlaylist then moves
						// the status on to SAVING and SAVED or ERROR_SAVING.
						if ( savePlaylist ) {
							savePlaylist( newPlaylist, playlistFileName );
						}
					}
				} else {
					// With no current playlist, the error broadcast carries neither a filename nor
					// an id.
					this.setStatus( ExpandStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			} else if ( "com.callevio.khotablharamayinaqwa.Audio93562.PlaylistManager.action.SAVE".equals( action )) {

				this.setStatus( ExpandStatus.SAVING );

				String playlistFileName = intent.getStringExtra( "com.callevio.khotablharamayinaqwa.PlaylistManager.extra.FILENAME" );

				// Saves whatever playlist is current; if it is null, or the filename is null or
				// empty, the result is ERROR_SAVING.
				savePlaylist( getCurrentPlaylist(), playlistFileName );

			} else if ( "com.callevio.khotablharamayinaqwa.Audio93562.PlaylistManager.action.CANCEL".equals( action )) {
				// Do nothing - handled in onStartCommand()
			}
		}
	}

	//
	// Private methods
	//

	private void broadcastError(String playlistFileName, String playlistId) {

		// The error broadcast always includes the current status name, so receivers can tell which
		// stage failed; the filename and the id are added only when non-null.
		Intent errorIntent = new Intent();

		errorIntent.setAction( "com.callevio.khotablharamayinaqwa.Audio93562.PlaylistManager.broadcast.ERROR" );
		errorIntent.addCategory( Intent.CATEGORY_DEFAULT );

		errorIntent.putExtra( "com.callevio.khotablharamayinaqwa.PlaylistManager.extra.STATUS", this.status.name() );

		if ( null != playlistFileName ) {
			errorIntent.putExtra( "com.callevio.khotablharamayinaqwa.PlaylistManager.extra.FILENAME", playlistFileName );
		}
		if ( null != playlistId ) {
			errorIntent.putExtra( "com.callevio.khotablharamayinaqwa.PlaylistManager.extra.PLAYLIST_ID", playlistId );
		}
		sendBroadcast( errorIntent );
	}

	private Playlist loadPlaylist( String playlistFileName, long maxAge) {

		Playlist playlist = null;

		ContextWrapper contextWrapper = this;

		this.playlistLoader = new Playlist.PlaylistStore();

		if ( null != playlistLoader ) {
			try {
				// The clock is read before loading, so time spent in load does not count toward
				// the playlist's age.
				long now = System.currentTimeMillis();

				playlistLoader.load( contextWrapper, playlistFileName );

				if ( ! ( playlistLoader.isCancelled() || playlistLoader.isFailed() ) ) {

					long age = now - playlistLoader.timestamp;

					// With maxAge 86400000 and a timestamp 25 hours old, age is 90000000, which is
					// more than maxAge, so the status is STALE and null is returned; a timestamp
					// in the future also counts as stale, and a maxAge of zero or less turns the
					// check off.
					if (( maxAge > 0 ) && (( age < 0 ) || ( age > maxAge ))) {
						this.setStatus( ExpandStatus.STALE );
					} else {
						playlist = playlistLoader.getPlaylist( contextWrapper );
						this.setStatus( ExpandStatus.FRESH );
					}
				} else {
					this.setStatus( ExpandStatus.ERROR_LOADING );
				}
			} catch (FileNotFoundException fnfe) {
				this.setStatus( ExpandStatus.NOT_FOUND );
			} catch (IOException ioe) {
				ioe.printStackTrace();
				this.setStatus( ExpandStatus.ERROR_LOADING );
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {

		ContextWrapper contextWrapper = this;

		if (( null == playlist      ) || 
			( null == filename      ) ||
			(   "".equals( filename ) ))
		{
			this.setStatus( ExpandStatus.ERROR_SAVING );
			broadcastError( filename, null );
		} else {

			// Sets SAVING again to cover the EXPAND path, where the status is EXPANDED at this
			// point.
			this.setStatus( ExpandStatus.SAVING );

			// Held in playlistLoader so CANCEL can mark it; onDestroy leaves it alone because the
			// status is now SAVING.
			playlistLoader = new Playlist.PlaylistStore( playlist );

			if ( null != playlistLoader ) {

				try {

					playlistLoader.save( contextWrapper, filename );

					// SAVED is stored before the broadcast, so receivers reading getStatus see the
					// final state.
					this.setStatus( ExpandStatus.SAVED );

					Intent savedIntent = new Intent();

					savedIntent.setAction( "com.callevio.khotablharamayinaqwa.Audio93562.PlaylistManager.broadcast.PLAYLIST_SAVED" );
					savedIntent.addCategory( Intent.CATEGORY_DEFAULT );

					savedIntent.putExtra( "com.callevio.khotablharamayinaqwa.PlaylistManager.extra.FILENAME", filename );

					sendBroadcast( savedIntent );

				} catch (IOException ioe) {
					ioe.printStackTrace();
					this.setStatus( ExpandStatus.ERROR_SAVING );
					broadcastError( filename, null );
				}
			}
		}
	}

	/**
	 * Updates the field used by broadcasts and persists the name for getStatus; commit writes
	 * synchronously, so the value is readable as soon as this returns.
	 */
	private void setStatus(ExpandStatus status ) {

		this.status = status;

		SharedPreferences prefs = getSharedPreferences(
				"com.callevio.khotablharamayinaqwa.Audio93562.PlaylistManager", 
                Context.MODE_PRIVATE
        );
		if ( null != prefs ) {
			SharedPreferences.Editor ed = prefs.edit();
			if ( null != ed ) {
				ed.putString( "STATUS", status.name() );
				ed.commit();
			}
		}
	}
}
