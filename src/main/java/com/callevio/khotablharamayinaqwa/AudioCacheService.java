/*
 * Android service that keeps a map of audio cache items keyed by remote URI and answers the
 * CacheLoader calls from it. Other services do the slow work: it starts FileDownloader,
 * AudioCacheSaver and AudioCacheLoader with intents and follows their results through three
 * receivers registered in onCreate. Each result updates the map and is sent on under this
 * service's own AudioCache broadcast actions. The current map, the file it came from and the names
 * of any outstanding save and load are state shared by the receivers and the request methods.
 * Switching cache files is ordered: the current map is saved first, and the pending file is loaded
 * only after that save reports back.
 */
package com.callevio.khotablharamayinaqwa;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Each CacheLoader method delegates to the current map. When the map is null, which happens after
 * onDestroy, each one returns an empty default or does nothing.
 */
public class AudioCacheService extends Service implements CacheLoader {
	/**
	 * File the current map was loaded from. It stays empty until a matching LOADED reply arrives,
	 * and saveCache ignores an empty name, so onDestroy writes nothing if no file was ever loaded.
	 */
	private String cacheFileName = "";
	/**
	 * File to load once the outstanding save ends. requestCache sets it, and it is cleared when
	 * that load starts or completes.
	 */
	private String pendingFileName = "";
	/**
	 * Outside listener. It is reached only through the listener installed on the map, so it
	 * follows whichever map is current.
	 */
	private CacheLoader cache = new AudioCacheMap();
	private CacheLoader.StatusListener listener;
	private final Handler handler = new Handler();

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private boolean saving;
	/**
	 * File an AudioCacheSaver request is outstanding for, or empty when idle. Saver replies for
	 * any other name are ignored.
	 */
	private String savingFileName;
	private boolean loading;
	/**
	 * File an AudioCacheLoader request is outstanding for, or empty when idle. Loader replies for
	 * other names are ignored.
	 */
	private String loadingFileName;

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder that wraps this service instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		// Replace a missing map or the shared empty one with a fresh map.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		// Each status change in the map is broadcast as STATUS_CHANGE and then passed to the
		// outside listener if one is set. A map that replaces this one needs the same listener
		// installed again, as the loader receiver does.
		cache.setListener(new CacheLoader.StatusListener() {
			@Override
			public final void onStatusChanged(final String path, final CacheItem.CacheState newStatus) {
				broadcastStatus(path, newStatus);
				if (listener != null) {
					listener.onStatusChanged(path, newStatus);
				}
			}
		});
		// Each receiver is created and registered only while its field is null, so a repeated call
		// registers no duplicates.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.callevio.khotablharamayinaqwa.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.callevio.khotablharamayinaqwa.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.callevio.khotablharamayinaqwa.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.callevio.khotablharamayinaqwa.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.callevio.khotablharamayinaqwa.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.callevio.khotablharamayinaqwa.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.callevio.khotablharamayinaqwa.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				// A fresh receiver starts with no save outstanding, so no old file name can match
				// a reply.
				saving = false;
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.callevio.khotablharamayinaqwa.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.callevio.khotablharamayinaqwa.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.callevio.khotablharamayinaqwa.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFileName = "";
			}
		}
	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From Android 13 an exported flag can be passed. RECEIVER_NOT_EXPORTED keeps broadcasts
		// from other apps out of these receivers. Older versions have only the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// The action is matched by string comparison. SAVE_CACHE and LOAD_CACHE use a fixed
		// default file name when the FILENAME extra is missing or empty.
		if (action.equals("com.callevio.khotablharamayinaqwa.AudioCache.action.START")) {
		} else if (action.equals("com.callevio.khotablharamayinaqwa.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.callevio.khotablharamayinaqwa.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				fileName = "com.callevio.khotablharamayinaqwa_cache.dat";
			}
			saveCache(fileName);
		} else if (action.equals("com.callevio.khotablharamayinaqwa.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.callevio.khotablharamayinaqwa.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				fileName = "com.callevio.khotablharamayinaqwa_cache.dat";
			}
			loadCache(fileName);
		} else if (action.equals("com.callevio.khotablharamayinaqwa.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.callevio.khotablharamayinaqwa.AudioCache.action.DOWNLOAD")) {
			// OVERWRITE becomes the force flag, so true downloads again even when the file is
			// already cached. AUTOPLAY is carried through to the eventual DOWNLOADED or
			// ALREADY_IN_CACHE broadcast.
			startDownload(intent.getStringExtra("com.callevio.khotablharamayinaqwa.extra.FROM_URI"), intent.getBooleanExtra("com.callevio.khotablharamayinaqwa.extra.OVERWRITE", false), intent.getBooleanExtra("com.callevio.khotablharamayinaqwa.extra.AUTOPLAY", false));
		} else if (action.equals("com.callevio.khotablharamayinaqwa.AudioCache.action.DELETE")) {
			deleteCache(intent.getStringExtra("com.callevio.khotablharamayinaqwa.extra.FROM_URI"));
		}
		// START_NOT_STICKY: if the system kills the service, it is not recreated just to redeliver
		// a start command.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Each receiver is unregistered and its field cleared, and the save and load state is
		// reset with it.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		// The map is saved to the file it was loaded from. saveCache puts the map into the intent
		// before cache is set to null below, so this call has to come first.
		saveCache(cacheFileName);
		if (cache != null) {
			// The listener is detached so the map no longer calls back into this service.
			cache.setListener(null);
		}
		cache = null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Turns downloader results into item statuses. Replies with an empty URI, or for a URI the map
	 * has no item for, are dropped.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.callevio.khotablharamayinaqwa.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.callevio.khotablharamayinaqwa.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0 || !cache.hasItem(fromUri)) {
					return;
				}
				String toPath = intent.getStringExtra("com.callevio.khotablharamayinaqwa.extra.TO_PATH");
				// The status is updated first, then the progress is sent on under this service's
				// DOWNLOADING action with both the remote and the local path.
				cache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
				broadcastDownloading(fromUri, toPath);
			}
			if ("com.callevio.khotablharamayinaqwa.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.callevio.khotablharamayinaqwa.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0 || !cache.hasItem(fromUri)) {
					return;
				}
				String toPath = intent.getStringExtra("com.callevio.khotablharamayinaqwa.extra.TO_PATH");
				// Completion is set before the status, so the item is already marked complete by
				// the time the DOWNLOADED status is applied.
				cache.setItemComplete(fromUri, true);
				cache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
				boolean autoplay = intent.getBooleanExtra("com.callevio.khotablharamayinaqwa.extra.AUTOPLAY", false);
				broadcastDownloaded(fromUri, toPath, autoplay);
			} else if ("com.callevio.khotablharamayinaqwa.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.callevio.khotablharamayinaqwa.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0 || !cache.hasItem(fromUri)) {
					return;
				}
				// A cancelled download only changes the status. No cancel broadcast of its own is
				// sent here.
				cache.setItemStatus(fromUri, CacheItem.CacheState.CANCELLED);
			} else if ("com.callevio.khotablharamayinaqwa.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.callevio.khotablharamayinaqwa.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0 || !cache.hasItem(fromUri)) {
					return;
				}
				cache.setItemStatus(fromUri, CacheItem.CacheState.ERROR);
				String errorMessage = intent.getStringExtra("com.callevio.khotablharamayinaqwa.extra.ERROR_MESSAGE");
				// A non-empty message from the downloader is forwarded with the URI. Otherwise a
				// generic error with an empty FILE extra is sent.
				if (errorMessage != null && errorMessage.length() > 0) {
					broadcastError(fromUri, errorMessage);
				} else {
					broadcastError();
				}
			}
		}
	}

	/**
	 * Matches saver replies against savingFileName. Every outcome clears the save state and then
	 * starts any pending load, so the second step of a file switch runs even after a failed or
	 * cancelled save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.callevio.khotablharamayinaqwa.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.callevio.khotablharamayinaqwa.extra.FILENAME");
				// Example: with a.dat loaded, requestCache("b.dat") sets pending to b.dat and
				// saves a.dat. SAVED for a.dat then broadcasts SAVED, clears the state and calls
				// loadCache("b.dat").
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastSaved(fileName);
					saving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						// loadCache already clears a pending name that matches the file it starts.
						// This line also clears it when loadCache sent nothing.
						pendingFileName = "";
					}
				}
			} else if ("com.callevio.khotablharamayinaqwa.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.callevio.khotablharamayinaqwa.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					saving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.callevio.khotablharamayinaqwa.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.callevio.khotablharamayinaqwa.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					// Save errors carry no details, so only the generic error is broadcast.
					broadcastError();
					saving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Sends the whole map as a parcelable extra, which needs it to be an AudioCacheMap. Nothing is
	 * sent for an empty name or a null map.
	 */
	private void saveCache(String fileName) {
		if (fileName != null && fileName.length() > 0 && cache != null) {
			// Only names are compared. A repeat request for the file being saved is dropped. A
			// request for another file replaces savingFileName, after which replies about the
			// earlier file are ignored.
			if (!fileName.equals(savingFileName)) { // If not already saving this file.
				Intent i = new Intent(this, AudioCacheSaver.class);
				i.putExtra("com.callevio.khotablharamayinaqwa.extra.AUDIO_CACHE", (AudioCacheMap) cache);
				i.putExtra("com.callevio.khotablharamayinaqwa.extra.FILENAME", fileName);
				saving = true;
				savingFileName = fileName;
				startService(i);
			}
		}
	}

	/**
	 * Broadcast a generic error message.
	 */
	final void broadcastError() {
		// The FILE extra is an empty string.
		broadcastError("");
	}

	/**
	 * Broadcast error message with the given file extra.
	 * @param filepath Value sent as the file extra.
	 */
	final void broadcastError(String filepath) {
		Intent i = new Intent();
		i.setAction("com.callevio.khotablharamayinaqwa.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.callevio.khotablharamayinaqwa.extra.FILE", filepath);
		sendBroadcast(i);
	}

	/**
	 * Broadcast saved confirmation message.
	 * @param saved_file_name The filename where the cache is saved.
	 */
	final void broadcastSaved(String saved_file_name) {
		Intent i = new Intent();
		i.setAction("com.callevio.khotablharamayinaqwa.AudioCache.broadcast.SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.callevio.khotablharamayinaqwa.extra.FILENAME", saved_file_name);
		sendBroadcast(i);
	}

	/**
	 * Broadcast cancelled confirmation message.
	 * @param saved_file_name The cache filename whose save or load was cancelled.
	 */
	final void broadcastCancelled(String saved_file_name) {
		Intent i = new Intent();
		i.setAction("com.callevio.khotablharamayinaqwa.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.callevio.khotablharamayinaqwa.extra.FILENAME", saved_file_name);
		sendBroadcast(i);
	}

	/**
	 * Broadcast that a download is in progress, with the remote URI and the local path.
	 */
	final void broadcastDownloading(String from_uri, String to_path) {
		Intent i = new Intent();
		i.setAction("com.callevio.khotablharamayinaqwa.AudioCache.broadcast.DOWNLOADING");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.callevio.khotablharamayinaqwa.extra.FROM_URI", from_uri); // Online file.
		i.putExtra("com.callevio.khotablharamayinaqwa.extra.TO_PATH", to_path); // Local file.
		sendBroadcast(i);
	}

	/**
	 * Broadcast downloaded confirmation message.
	 * @param from_uri Online URL of the file.
	 * @param to_path Local path where the file was saved to.
	 * @param autoplay Informs if the application must play this audio automatically after downloaded.
	 */
	final void broadcastDownloaded(String from_uri, String to_path, boolean autoplay) {
		Intent i = new Intent();
		i.setAction("com.callevio.khotablharamayinaqwa.AudioCache.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.callevio.khotablharamayinaqwa.extra.FROM_URI", from_uri); // Online file.
		i.putExtra("com.callevio.khotablharamayinaqwa.extra.TO_PATH", to_path); // Local file.
		i.putExtra("com.callevio.khotablharamayinaqwa.extra.AUTOPLAY", autoplay);
		sendBroadcast(i);
	}

	/**
	 * Matches loader replies against loadingFileName. Only LOADED changes the map. CANCELLED and
	 * ERROR leave the current map and cacheFileName as they were.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.callevio.khotablharamayinaqwa.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.callevio.khotablharamayinaqwa.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName)) {
					// From now on, saves from requestCache and onDestroy go back to this file.
					cacheFileName = fileName;
					// The map read from the reply replaces the current map entirely.
					AudioCacheMap newCache = intent.getParcelableExtra("com.callevio.khotablharamayinaqwa.extra.AUDIO_CACHE");
					cache = newCache;
					// A pending request for the file that just loaded is satisfied.
					if (fileName.equals(pendingFileName)) {
						pendingFileName = "";
					}
					// The loaded map needs the status listener set again.
					cache.setListener(new CacheLoader.StatusListener() {
						@Override
						public final void onStatusChanged(final String path, final CacheItem.CacheState newStatus) {
							broadcastStatus(path, newStatus);
							if (listener != null) {
								listener.onStatusChanged(path, newStatus);
							}
						}
					});
					// LOADED is sent only after the listener is installed, so status changes made
					// by receivers of LOADED still get broadcast.
					broadcastLoaded(fileName);
					loading = false;
					loadingFileName = "";
				}
			} else if ("com.callevio.khotablharamayinaqwa.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.callevio.khotablharamayinaqwa.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loading = false;
					loadingFileName = "";
				}
			} else if ("com.callevio.khotablharamayinaqwa.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.callevio.khotablharamayinaqwa.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastError();
					loading = false;
					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Asks AudioCacheLoader to read the file. Nothing is sent while the map is null, so no load
	 * starts after onDestroy. A repeat request for the file already loading is dropped.
	 */
	final void loadCache(String fileName) {
		if (fileName != null && fileName.length() > 0 && cache != null) {
			if (!fileName.equals(loadingFileName)) { // If not already loading this file.
				Intent i = new Intent(this, AudioCacheLoader.class);
				i.putExtra("com.callevio.khotablharamayinaqwa.extra.FILENAME", fileName);
				loading = true;
				loadingFileName = fileName;
				startService(i);
				if (fileName.equals(pendingFileName)) {
					pendingFileName = "";
				}
			}
		}
	}

	/**
	 * Broadcast loaded confirmation message.
	 * @param loaded_file_name The filename where the cache was loaded from.
	 */
	final void broadcastLoaded(String loaded_file_name) {
		Intent i = new Intent();
		i.setAction("com.callevio.khotablharamayinaqwa.AudioCache.broadcast.LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.callevio.khotablharamayinaqwa.extra.FILENAME", loaded_file_name);
		sendBroadcast(i);
	}

	/**
	 * Broadcast alreadyInCache confirmation message.
	 * @param from_uri Online URL of the file.
	 * @param to_path Local path where the file was saved to.
	 * @param autoplay Informs if the application must play this audio automatically.
	 */
	final void broadcastAlreadyInCache(String from_uri, String to_path, boolean autoplay) {
		Intent i = new Intent();
		i.setAction("com.callevio.khotablharamayinaqwa.AudioCache.broadcast.ALREADY_IN_CACHE");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.callevio.khotablharamayinaqwa.extra.FROM_URI", from_uri); // Online file.
		i.putExtra("com.callevio.khotablharamayinaqwa.extra.TO_PATH", to_path); // Local file.
		i.putExtra("com.callevio.khotablharamayinaqwa.extra.AUTOPLAY", autoplay);
		sendBroadcast(i);
	}

	/**
	 * There are three cases. With no file loaded yet, the file is loaded at once. With a different
	 * file loaded, the current one is saved first and the new name waits as pending. With the same
	 * file loaded, any pending switch is cancelled. If a save of the current file is already
	 * outstanding, saveCache sends nothing and the pending load waits for that save's reply.
	 */
	public final void requestCache(String fileName) {
		if (fileName.length() > 0) {
			if (cacheFileName == null || cacheFileName.length() == 0) { // If was not loaded yet
				loadCache(fileName);
			} else if (!fileName.equals(cacheFileName)) { // If already loaded, but is changing the cache file.
				// Save the current cache file first; the pending file is loaded once saving ends.
				pendingFileName = fileName;
				saveCache(cacheFileName);
			} else { // Is already loaded the requested file.
				pendingFileName = "";
			}
		}
	}

	@Override
	public final CacheItem getItem(String fromUri) {
		// The queries below return the map's answer, or an empty item, false, NONE or an empty
		// string when there is no map.
		return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
	}

	@Override
	public final boolean hasItem(String fromUri) {
		return cache != null ? cache.hasItem(fromUri) : false;
	}

	@Override
	public final boolean isCached(String fromUri) {
		return cache != null ? cache.isCached(fromUri) : false;
	}

	@Override
	public final CacheItem.CacheState getStatus(String fromUri) {
		return cache != null ? cache.getStatus(fromUri) : CacheItem.CacheState.NONE;
	}

	@Override
	public final String getPath(String fromUri) {
		return cache != null ? cache.getPath(fromUri) : "";
	}

	@Override
	public final String getLocalName(String fromUri) {
		return cache != null ? cache.getLocalName(fromUri) : "";
	}

	@Override
	public final String getCacheDirectory() {
		return cache != null ? cache.getCacheDirectory() : "";
	}

	@Override
	public final void setListener(CacheLoader.StatusListener listener) {
		this.listener = listener;
	}

	@Override
	public final void setItemSize(String fromUri, int itemSize) {
		// The setters below do nothing while there is no map.
		if (cache != null) {
			cache.setItemSize(fromUri, itemSize);
		}
	}

	@Override
	public final void setItemStatusAndSize(String fromUri, int itemSize, CacheItem.CacheState status) {
		if (cache != null) {
			cache.setItemStatusAndSize(fromUri, itemSize, status);
		}
	}

	@Override
	public final void setItemStatus(String fromUri, CacheItem.CacheState status) {
		if (cache != null) {
			cache.setItemStatus(fromUri, status);
		}
	}

	@Override
	public final void setItemPath(String fromUri, String path) {
		if (cache != null) {
			cache.setItemPath(fromUri, path);
		}
	}

	@Override
	public final void setItemComplete(String fromUri, boolean complete) {
		if (cache != null) {
			cache.setItemComplete(fromUri, complete);
		}
	}

	@Override
	public final String generatePath(String from_uri) {
		return cache != null ? cache.generatePath(from_uri) : "";
	}

	/**
	 * Returns true when a download request was sent or the file is already on disk. Returns false
	 * for a null map, an empty URI or unavailable storage. Without force, a cached item whose file
	 * still exists becomes READY and gets ALREADY_IN_CACHE. If the file has gone, a new download
	 * starts.
	 */
	public final boolean startDownload(final String from_uri, boolean force, final boolean autoplay) {
		boolean result = true;
		if (cache != null && from_uri != null && from_uri.length() > 0) {
			if (!force && cache.isCached(from_uri)) {
				String toPath = cache.getPath(from_uri);
				if ((new File(toPath)).exists()) {
					cache.setItemStatus(from_uri, CacheItem.CacheState.READY);
					broadcastAlreadyInCache(from_uri, toPath, autoplay);
					return result;
				}
			}
			if (CachePreferences.isStorageAvailable()) {
				// The item is QUEUED, and the cache directory is created if needed. A fresh local
				// path is generated and recorded on the item before the downloader is started.
				cache.setItemStatus(from_uri, CacheItem.CacheState.QUEUED);
				(new File(cache.getCacheDirectory())).mkdirs();
				String toPath = cache.generatePath(from_uri);
				cache.setItemPath(from_uri, toPath);
				Intent i = new Intent(this, FileDownloader.class);
				i.putExtra("com.callevio.khotablharamayinaqwa.extra.FROM_URI", from_uri); // Online file.
				i.putExtra("com.callevio.khotablharamayinaqwa.extra.TO_PATH", cache.getPath(from_uri)); // Local file.
				i.putExtra("com.callevio.khotablharamayinaqwa.extra.ACCEPT_HEADER", "audio/*");
				i.putExtra("com.callevio.khotablharamayinaqwa.extra.AUTOPLAY", autoplay);
				i.putExtra("com.callevio.khotablharamayinaqwa.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				i.putStringArrayListExtra("com.callevio.khotablharamayinaqwa.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(i);
			} else {
				result = false;
			}
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Notify component to end the current download if the item is downloading.
	 * @param fromUri A String that represents the remote location of the file.
	 */
	public final void cancelDownload(String fromUri) {
		// A CANCEL request goes to FileDownloader only for QUEUED or DOWNLOADING items. The status
		// changes later, when the downloader's CANCELLED broadcast reaches the receiver above.
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			CacheItem.CacheState status = cache.getStatus(fromUri);
			if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
				Intent intent = new Intent("com.callevio.khotablharamayinaqwa.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.callevio.khotablharamayinaqwa.extra.FROM_URI", fromUri);
				startService(intent);
			}
		}
	}

	/**
	 * Returns false when there is no map, the URI is empty, storage is unavailable or the item is
	 * not cached. Otherwise it returns true at once, even when the path is empty and nothing is
	 * done, because the delete runs in a FileDeleteTask.
	 */
	public final boolean deleteCache(final String fromUri) {
		boolean result = true;
		if (cache != null && fromUri != null && fromUri.length() > 0 && CachePreferences.isStorageAvailable() && cache.isCached(fromUri)) {
			final String filePath = cache.getPath(fromUri);
			if (filePath != null && filePath.length() > 0) {
				if ((new File(filePath)).exists()) {
					FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
						@Override
						public final void onDeleted(final boolean deleted) {
							if (deleted) {
								// This callback runs after the delete finishes and uses the
								// service's own setters, which do nothing if the map is gone by
								// then.
								setItemComplete(fromUri, false);
								setItemStatus(fromUri, CacheItem.CacheState.READY);
								broadcastDeleted(fromUri, filePath);
							} else {
								// The error message is the unable_to_delete_file string formatted
								// with the path.
								broadcastError(fromUri, getString(R.string.unable_to_delete_file, filePath));
							}
						}
					});
					fileDeleteTask.execute(filePath);
				} else {
					// If the file is already missing, the item is reset to incomplete and READY
					// without any broadcast.
					cache.setItemComplete(fromUri, false);
					cache.setItemStatus(fromUri, CacheItem.CacheState.READY);
				}
			}
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Notify observers interested that we deleted the specified file successfully.
	 * @param fromUri A String that represents from URI of the file deleted.
	 * @param path A String that represents path of the file deleted.
	 */
	final void broadcastDeleted(String fromUri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.callevio.khotablharamayinaqwa.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.callevio.khotablharamayinaqwa.extra.FROM_URI", fromUri);
		intent.putExtra("com.callevio.khotablharamayinaqwa.extra.TO_PATH", path);
		sendBroadcast(intent);
	}

	/**
	 * Notify observers interested that a error happens with the specified file.
	 * @param fromFileUri Source URI of the file with error.
	 * @param error Error message.
	 */
	final void broadcastError(String fromFileUri, String error) {
		Intent i = new Intent();
		i.setAction("com.callevio.khotablharamayinaqwa.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.callevio.khotablharamayinaqwa.extra.ERROR_MESSAGE", error);
		i.putExtra("com.callevio.khotablharamayinaqwa.extra.FILE", fromFileUri);
		sendBroadcast(i);
	}

	/**
	 * The status is sent as its enum constant name, so status must not be null.
	 */
	final void broadcastStatus(String path, CacheItem.CacheState status) {
		Intent i = new Intent();
		i.setAction("com.callevio.khotablharamayinaqwa.AudioCache.broadcast.STATUS_CHANGE");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.callevio.khotablharamayinaqwa.extra.STATUS", status.name());
		i.putExtra("com.callevio.khotablharamayinaqwa.extra.FILE", path);
		sendBroadcast(i);
	}
}
