/*
 * Keeps an in-memory map of cached audio entries, keyed by source URI and tied to a named cache
 * file, and coordinates the separate downloader, saver, loader and updater services through local
 * broadcasts. Clients call the download, cancel and delete methods through the binder or through
 * start-command actions. The service starts FileDownloader, and its inner receivers update the
 * current AudioCacheMap from the downloader's events and rebroadcast them as AudioCache events.
 * Saving and loading are handed off by filename; savingFilename and loadingFilename block a repeat
 * request for the same file until its reply arrives. activeDownloads and pendingDownloads track
 * downloads in flight; when the count reaches zero the changed map is saved and the foreground
 * notification is dropped.
 */
package com.miritix.nathanielbassey;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Name of the cache file that cacheMap belongs to, or empty before one is chosen. Incoming
	 * downloader events compare their AUDIO_CACHE_FILENAME extra with it to decide whether they
	 * concern the current map.
	 */
	private String currentFilename;
	/**
	 * Filename handed to the saver that is still running, or empty. startSaver refuses a second
	 * save of the same name while it is set. The saver receiver clears it only on a reply whose
	 * filename matches it.
	 */
	private String savingFilename;
	/**
	 * Filename handed to the loader by loadFile and not yet answered; loadFile skips a repeat
	 * request for it. It is null until onCreate sets it to empty.
	 */
	private String loadingFilename;

	/**
	 * Stamped by every status change and by every completed load or merge. It is compared against
	 * lastSaveTime to decide whether the map needs saving.
	 */
	private long lastChangeTime;
	/**
	 * Set only when the saver reports SAVED for the current filename, so a save of some other file
	 * does not mark the current map as clean.
	 */
	private long lastSaveTime;

	/**
	 * When non-empty, this file is loaded as soon as the running save ends (saved, cancelled or
	 * failed). loadFile clears it when it starts that file.
	 */
	private String queuedFilename;

	/**
	 * Static registry of maps by cache filename, created on first put, so it is shared by every
	 * instance of the service and outlives onDestroy. The saver is started with only a filename
	 * after the map has been put here under that name.
	 */
	private static Map<String,AudioCacheMap> cacheMaps;

	/**
	 * Extra observer; statusListener forwards each status change to it after broadcasting, when it
	 * is non-null.
	 */
	private CacheStatusListener listener;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Set in onCreate. Every broadcast helper and receiver registration uses it, so none of them
	 * may run before onCreate.
	 */
	LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Count of downloads started by download() that have not yet reported an end. Each end event
	 * decrements it, and the count is clamped at zero.
	 */
	private int activeDownloads;
	/**
	 * URIs of downloads in flight. The set is created on first add and set back to null whenever
	 * it becomes empty, so a null field means none are pending.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Map for currentFilename. selectCache and the merge path replace it, and onDestroy sets it to
	 * null, which is why the public accessors check for null.
	 */
	AudioCacheMap cacheMap;

	/**
	 * Instance field initializers, including deleteListener, run before this body, so the first
	 * map gets a non-null delete listener even though that field is declared further down.
	 */
	public AudioCacheService() {
		currentFilename = "";
		queuedFilename = "";
		cacheMap = new AudioCacheMap(deleteListener);
	}

	/**
	 * Turns a map-driven file deletion into a DELETED broadcast on success, or into an ERROR
	 * broadcast whose message names the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener =
			new AudioCacheMap.DeleteListener() {

				@Override
				public void onFileDeleted(String fromUri, String toPath, boolean deleted) {
					if (deleted) {
						broadcastDeleted(fromUri, toPath);
					}
					else {
						String msg = getString(R.string.unable_to_delete_file, toPath);
						broadcastErrorMessage(fromUri, msg);
					}
				}
			};

	/**
	 * Attached to every map this service makes current. Each status change stamps lastChangeTime,
	 * so hasChanged becomes true and the next end-of-downloads or destroy triggers a save. It then
	 * broadcasts STATUS_CHANGE with the enum name and the item key.
	 */
	private CacheStatusListener statusListener =
			new CacheStatusListener() {

				@Override
				public void onStatusChanged(String key, CacheItem.Status status) {
					lastChangeTime = System.currentTimeMillis();

					Intent intent = new Intent();
					intent.setAction("com.example.audioplayer.AudioCache.broadcast.STATUS_CHANGE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.example.audioplayer.extra.STATUS", status.name());
					intent.putExtra("com.example.audioplayer.extra.FILE", key);
					broadcastManager.sendBroadcast(intent);

					if (listener != null) {
						listener.onStatusChanged(key, status);
					}
				}
			};

	/**
	 * A null or empty filename is ignored. A null map removes the entry, which the merge path uses
	 * to drop a file that was folded into the current map.
	 */
	public static void putCacheMap(String filename, AudioCacheMap map) {
		boolean valid = (filename != null && filename.length() > 0);
		if (!valid) {
			return;
		}

		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<>();
		}

		if (map != null) {
			cacheMaps.put(filename, map);
		}
		else {
			cacheMaps.remove(filename);
		}
	}

	/**
	 * Returns null for a null or empty name, before anything has been put, or when the name is
	 * unknown. selectCache relies on that null to decide whether a fresh map must be made and
	 * loaded.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		boolean valid = (filename != null && filename.length() > 0);
		if (!valid) {
			return null;
		}
		if (cacheMaps == null) {
			return null;
		}
		return cacheMaps.get(filename);
	}

	/**
	 * Saves only when some status change or load happened after the last confirmed save of the
	 * current file.
	 */
	private void saveCurrentIfChanged() {
		if (hasChanged()) {
			startSaver(currentFilename, cacheMap);
		}
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	final void broadcastDownloaded(String fromUri, String toPath) {
		// Each helper below sends through LocalBroadcastManager with CATEGORY_DEFAULT, so only
		// receivers in this process whose filter includes that category see it. The
		// FROM_URI/TO_PATH pair lets listeners match an event to a cache item.
		Intent intent = new Intent();
		intent.setAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
		intent.putExtra("com.example.audioplayer.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.example.audioplayer.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
		intent.putExtra("com.example.audioplayer.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
		intent.putExtra("com.example.audioplayer.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.example.audioplayer.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
		intent.putExtra("com.example.audioplayer.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.example.audioplayer.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends ERROR with an empty FILE extra and no ERROR_MESSAGE, for failures that have no single
	 * item or text to report.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioplayer.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Callers pass the item's source URI as the filename here, so FILE may hold a URI rather than
	 * a cache filename.
	 */
	final void broadcastErrorMessage(String filename, String message) {
		Intent intent = new Intent();
		intent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioplayer.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.example.audioplayer.extra.FILE", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.example.audioplayer.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	private static void markNotFound(Context context, String filename) {
		// Stores "notfound_<filename>" = true in the service's private preferences; loadIfNotFound
		// reads the same key to skip that file. apply() writes asynchronously, but the in-memory
		// value is visible to later reads right away.
		boolean valid = (filename != null && filename.length() > 0);
		if (!valid) {
			return;
		}
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		String key = "notfound_" + filename;
		editor.putBoolean(key, true);
		editor.apply();
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	private void startSaver(String filename, AudioCacheMap map) {
		// Skips a null or empty name, a null map, or a save already running for the same name. A
		// save for a different name overwrites savingFilename, so only that newer save's reply is
		// then accepted by the saver receiver.
		boolean valid = (filename != null && filename.length() > 0 && map != null);
		if (!valid || filename.equals(savingFilename)) {
			return;
		}

		Intent intent = new Intent(this, AudioCacheSaver.class);
		// The map is registered under the filename before the saver starts, because the intent
		// carries only the filename.
		putCacheMap(filename, map);

		intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
		savingFilename = filename;

		// On Android O and later, a service started this way must call startForeground soon after
		// it starts.
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Always saves the current map, even when the filename given is not currentFilename;
	 * SAVE_CACHE can pass any name.
	 */
	private void saveCacheFor(String filename) {
		startSaver(filename, cacheMap);
	}

	final void loadFile(String filename) {
		// A repeat request for the file already being loaded is dropped until the loader replies
		// or onDestroy clears loadingFilename.
		if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename)) {
			return;
		}

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
		loadingFilename = filename;
		startService(intent);

		// A direct load of the queued file satisfies the queue, so the saver receiver will not
		// start it a second time.
		if (filename.equals(queuedFilename)) {
			queuedFilename = "";
		}
	}

	/**
	 * Starts a merge-mode load of another cache file, unless it is the current file or was already
	 * marked not found. The loader's LOADED reply with MERGE_AND_DELETE folds the current map into
	 * that file's map, deletes the file and marks it not found. For example, with current "b",
	 * calling with "a" merges once; later calls with "a" do nothing. loadingFilename is not set
	 * here, so loadFile's duplicate guard does not cover these loads.
	 */
	public final void loadIfNotFound(String filename) {
		if (filename.length() <= 0) {
			return;
		}

		boolean notFound = false;
		SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs != null) {
			String key = "notfound_" + filename;
			notFound = prefs.getBoolean(key, false);
		}

		if (!notFound && !filename.equals(currentFilename)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
			intent.putExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", true);
			startService(intent);

		}
	}

	/**
	 * Cases: the same name returns at once. If there is a current file, its map is registered and
	 * saved, then the new file is selected without merging. If no file was chosen yet, the entries
	 * gathered so far are merged into the target map. If cacheMap is null, the target is selected
	 * without merging.
	 */
	public final void switchCache(String filename) {
		if (filename.length() <= 0) {
			return;
		}
		if (cacheMap != null) {

			if (filename.equals(currentFilename)) {
				return;
			}

			boolean hasCurrentFile =
					(currentFilename != null && currentFilename.length() > 0);
			if (hasCurrentFile) {

				putCacheMap(currentFilename, cacheMap);
				saveCacheFor(currentFilename);
			}
			else {
				selectCache(filename, true);
				return;
			}
		}
		selectCache(filename, false);
	}

	/**
	 * An unknown name gets a fresh empty map, which is registered and then loaded from disk; the
	 * loader's LOADED reply calls this again with the registered map. A known map gets both
	 * listeners reattached, because onDestroy clears them from every registered map. The previous
	 * map is merged into it only when transferIfNewCache is set and it is a different object.
	 */
	private void selectCache(String filename, boolean transferIfNewCache) {
		AudioCacheMap registeredMap = getCacheMap(filename);
		if (registeredMap == null) {
			cacheMap = new AudioCacheMap(deleteListener);
			cacheMap.statusListener = statusListener;
			putCacheMap(filename, cacheMap);
			loadFile(filename);
		}
		else {
			registeredMap.deleteListener = deleteListener;
			registeredMap.statusListener = statusListener;
			if (transferIfNewCache && cacheMap != null && registeredMap != cacheMap) {
				registeredMap.merge(cacheMap);
			}

			cacheMap = registeredMap;
		}
		// Set in both branches, so the loader receiver's currentFilename match succeeds for a load
		// started here.
		currentFilename = filename;
	}

	private void addPending(String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}

	/**
	 * A null key or a null set counts as not pending. download() returns early for a pending URI,
	 * so this also blocks duplicate downloads.
	 */
	final boolean isPending(String key) {
		return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	private boolean hasChanged() {
		// The comparison is strict, so a change stamped in the same millisecond as the last save
		// is not seen as a change.
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Built once on the "audio_cache" channel that onCreate creates on O and later, then reused
	 * for both the foreground notification and the progress updates. setOnlyAlertOnce keeps
	 * repeated progress notify calls from alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder =
					new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
							.setContentTitle(getString(R.string.status_downloading))
							.setCategory(Notification.CATEGORY_SERVICE)
							.setSmallIcon(android.R.drawable.stat_sys_download)
							.setTicker("")
							.setOnlyAlertOnce(true)
							.setOngoing(true)
							.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Handles FileDownloader events. An event concerns the current map when its cache filename
	 * equals currentFilename or the map already holds the URI. Every end event (DOWNLOADED,
	 * CANCELLED, ERROR) runs the same bookkeeping: remove the URI from pendingDownloads and
	 * decrement activeDownloads when the download was counted.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String cacheFilename = intent.getStringExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME");
			// A null filename, or any other cache's filename, leaves isCurrentCache false;
			// ownership then falls back to whether the URI is in cacheMap.
			final boolean isCurrentCache = (cacheFilename != null && cacheFilename.equals(currentFilename));
			// The downloader started the transfer. The URI is added to pendingDownloads even if
			// download() already added it, which is harmless because it is a set.
			if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

				final String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
				boolean valid = (fromUri != null && fromUri.length() > 0);
				if (!valid) {
					return;
				}

				boolean forCurrentMap = (isCurrentCache || cacheMap.contains(fromUri));
				if (!forCurrentMap) {
					return;
				}

				final String path = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");

				cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
				addPending(fromUri);

				broadcastDownloading(fromUri, path);
			}

			if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

				final String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
				boolean validUri = (fromUri != null && fromUri.length() > 0);
				if (validUri) {

					boolean forCurrentMap = (isCurrentCache || cacheMap.contains(fromUri));
					if (forCurrentMap) {
						final String path = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
						// The downloaded flag is set before the status, so a status listener
						// reacting to DOWNLOADED sees the flag already set.
						cacheMap.setDownloaded(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

						// Fires the PendingIntent supplied to download(). A cancelled
						// PendingIntent is ignored, so the bookkeeping below still runs.
						final boolean autoplay = intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false);
						if (autoplay) {
							final PendingIntent autoplayIntent =
									intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException e) {
								}
							}
						}

						// counted must be read before the URI is removed from pendingDownloads,
						// since isPending would return false afterwards. For example, a pending
						// URI from another cache gives true here; read after the removal it would
						// be false and the counter would stay too high.
						boolean counted = (isCurrentCache || isPending(fromUri));
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(fromUri, path);

						if (counted) {
							activeDownloads--;
							// When the last counted download ends, the clamp guards against extra
							// end events. The changed map is saved, and stopForeground(true) also
							// removes the notification.
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentIfChanged();
								stopForeground(true);
							}
						}
					}

					if (!isCurrentCache) {

						// the download belongs to another cache file, so let the updater record it there
						final String toPath = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
						boolean validPath = (toPath != null && toPath.length() > 0);
						if (!validPath) {
							return;
						}

						boolean validFilename = (cacheFilename != null && cacheFilename.length() > 0);
						if (!validFilename) {
							return;
						}

						// The updater gets every original extra plus the target cache name, key
						// and path. Its SAVED, CANCELLED or ERROR reply is handled by
						// AudioCacheUpdaterReceiver, which does the autoplay and counter steps for
						// downloads that are still pending.
						Intent updaterIntent =
								new Intent("com.example.audioplayer.AudioCacheUpdater.action.SET_DOWNLOADED", null,
										getApplicationContext(), AudioCacheUpdater.class);
						updaterIntent.putExtras(intent.getExtras());
						updaterIntent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", cacheFilename);
						updaterIntent.putExtra("com.example.audioplayer.extra.KEY", fromUri);
						updaterIntent.putExtra("com.example.audioplayer.extra.PATH", toPath);
						ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
					}
				}
			}
			else if ("com.example.audioplayer.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
				boolean valid = (fromUri != null && fromUri.length() > 0);
				if (!valid) {
					return;
				}

				boolean forCurrentMap = (isCurrentCache || cacheMap.contains(fromUri));
				if (!forCurrentMap) {
					return;
				}

				final long progress = intent.getLongExtra("com.example.audioplayer.extra.PROGRESS_BYTES", 0);
				final long total = intent.getLongExtra("com.example.audioplayer.extra.TOTAL_BYTES", 0);

				String filename = "";

				final String path = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
				if (path != null) {
					int index = path.lastIndexOf('/');
					if (index < 0) {
						index = path.lastIndexOf('\\');
					}
					// Keeps the last path segment, split on '/' or else '\\'. For example,
					// "/files/cache/track.mp3" shows "track.mp3"; a path with neither separator is
					// shown whole.
					filename = (index < 0) ? path : path.substring(index + 1);
				}

				final NotificationCompat.Builder builder = getNotificationBuilder();
				final Notification notification =
						builder.setContentText(filename).setProgress((int)total, (int)progress, false)
								.build();
				// Uses the same id as the foreground notification, so the progress replaces it
				// rather than adding a second notification.
				notificationManager.notify(R.id.audio_download_notification, notification);
			}
			else if ("com.example.audioplayer.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// A URI that is no longer in the current map still needs its bookkeeping if it is
				// pending, for example after a cache switch. In that case only the counters are
				// touched and the status is left alone.
				final String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
				boolean valid = (fromUri != null && fromUri.length() > 0);
				if (!valid) {
					return;
				}

				boolean forCurrentMap = (isCurrentCache || cacheMap.contains(fromUri));
				if (!forCurrentMap && !isPending(fromUri)) {
					return;
				}

				if (forCurrentMap) {
					cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
				}

				boolean counted = (isCurrentCache || isPending(fromUri));
				if (pendingDownloads != null) {
					pendingDownloads.remove(fromUri);
					if (pendingDownloads.isEmpty()) {
						pendingDownloads = null;
					}
				}

				if (counted) {
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrentIfChanged();
						stopForeground(true);
					}
				}
			}
			else if ("com.example.audioplayer.FileDownloader.broadcast.ERROR".equals(action)) {
				// The failure is rebroadcast with the downloader's message when one is present, or
				// as a bare ERROR otherwise. The counter handling is the same as for a cancel.
				final String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
				boolean valid = (fromUri != null && fromUri.length() > 0);
				if (!valid) {
					return;
				}

				boolean forCurrentMap = (isCurrentCache || cacheMap.contains(fromUri));
				if (!forCurrentMap && !isPending(fromUri)) {
					return;
				}

				if (forCurrentMap) {
					cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
				}
				final String errorMessage = intent.getStringExtra("com.example.audioplayer.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					broadcastErrorMessage(fromUri, errorMessage);
				}
				else {
					broadcastError();
				}

				boolean counted = (isCurrentCache || isPending(fromUri));
				if (pendingDownloads != null) {
					pendingDownloads.remove(fromUri);
					if (pendingDownloads.isEmpty()) {
						pendingDownloads = null;
					}
				}

				if (counted) {
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrentIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Accepts a reply only for the filename in savingFilename, so a reply from a save that was
	 * superseded by a later one is ignored. Every accepted reply clears the guard and then starts
	 * any queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED".equals(action)) {

				final String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
				boolean matches = (filename != null && filename.equals(savingFilename));
				if (matches) {
					if (filename.equals(currentFilename)) {
						// Only a save of the current file marks it clean; saving another
						// registered map leaves hasChanged as it was.
						lastSaveTime = System.currentTimeMillis();
					}

					Intent savedIntent = new Intent();
					savedIntent.setAction("com.example.audioplayer.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(savedIntent);

					// Cleared after the SAVED rebroadcast, so the next startSaver for this name is
					// allowed to run.
					savingFilename = "";

					boolean load = (queuedFilename != null && queuedFilename.length() > 0);
					if (load) {
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			else if ("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

				// A cancelled save is reported to listeners as CANCELLED with the filename, and
				// lastSaveTime is not updated, so the map still counts as changed.
				final String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
				boolean matches = (filename != null && filename.equals(savingFilename));
				if (matches) {
					broadcastCancelled(filename);
					savingFilename = "";

					boolean load = (queuedFilename != null && queuedFilename.length() > 0);
					if (load) {
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			else if ("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR".equals(action)) {

				// A failed save is reported as a bare ERROR, and lastSaveTime is not updated, so a
				// later check will try saving again.
				final String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
				boolean matches = (filename != null && filename.equals(savingFilename));
				if (matches) {
					broadcastError();

					savingFilename = "";

					boolean load = (queuedFilename != null && queuedFilename.length() > 0);
					if (load) {
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Two modes: a plain load started by loadFile, and a merge load started by loadIfNotFound and
	 * marked with MERGE_AND_DELETE. In merge mode the loaded file is folded into the current map
	 * and then deleted.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED".equals(action)) {

				final String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
				boolean validFilename = (filename != null && filename.length() > 0);
				if (!validFilename) {
					return;
				}

				boolean merge = intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false);
				if (!merge) {

					// A plain load is applied only if its file is still current; if the cache was
					// switched meanwhile, the reply is dropped and loadingFilename stays set.
					boolean matches = (filename.equals(currentFilename));
					if (matches) {
						// Picks up the map registered under this name and, when it is a different
						// object, merges cacheMap's entries into it, so statuses set while the
						// load ran are kept.
						selectCache(filename, true);

						if (filename.equals(queuedFilename)) {
							queuedFilename = "";
						}

						// Stamped so that the merged result counts as unsaved.
						lastChangeTime = System.currentTimeMillis();

						broadcastLoaded(filename);
						loadingFilename = "";
					}
					return;
				}

				// Merging the current file into itself is skipped.
				if (filename.equals(currentFilename)) {
					return;
				}

				AudioCacheMap mergeMap = getCacheMap(filename);
				if (mergeMap == null) {
					return;
				}

				mergeMap.deleteListener = deleteListener;
				mergeMap.statusListener = statusListener;
				// The current map's entries are merged into the loaded map, which then becomes
				// current and is registered under currentFilename. For example, with current "b"
				// holding X and loaded "a" holding Y, the map registered as "b" ends up with Y
				// plus X, and "a" is unregistered below.
				if (mergeMap != cacheMap && cacheMap != null) {
					mergeMap.merge(cacheMap);
				}
				cacheMap = mergeMap;
				putCacheMap(currentFilename, cacheMap);

				// getFileStreamPath resolves the name inside the app's private files directory.
				// The delete runs as a task, and its result is not used.
				File file = getFileStreamPath(filename);
				final String path = file.getAbsolutePath();
				if (file.exists()) {

					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public void onFinished(boolean result) {
						}
					});
					task.execute(path);
				}

				// Marked so that loadIfNotFound never merges this file again, even if the delete
				// above fails.
				markNotFound(AudioCacheService.this, filename);

				putCacheMap(filename, null);

				// Stamped so that the next save writes the merged map under currentFilename.
				lastChangeTime = System.currentTimeMillis();

				broadcastLoaded(filename);
			}

			else if ("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

				// Matched against loadingFilename, so only a cancel of the load this service
				// started is reported.
				final String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
				boolean matches = (filename != null && filename.equals(loadingFilename));
				if (matches) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}

			else if ("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				// In merge mode a missing file is just marked so it is not tried again. A plain
				// load of the file being loaded is reported as a bare ERROR.
				final String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");

				boolean merge = intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false);
				if (merge) {
					markNotFound(AudioCacheService.this, filename);
					return;
				}

				boolean matches = (filename != null && filename.equals(loadingFilename));
				if (matches) {
					broadcastError();
					loadingFilename = "";
				}
			}

			else if ("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				// Merge-load failures are dropped without marking the file, so loadIfNotFound may
				// try that file again later.
				final String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false);
				if (merge) {
					return;
				}

				boolean matches = (filename != null && filename.equals(loadingFilename));
				if (matches) {
					broadcastError();

					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Handles replies from AudioCacheUpdater, which records downloads that finished for another
	 * cache file. Only URIs still in pendingDownloads affect the counter, which keeps the count
	 * from dropping twice for a download already handled by FileDownloaderReceiver.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

				final String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
				boolean validKey = (key != null && key.length() > 0);
				if (!validKey) {
					return;
				}

				final String path = intent.getStringExtra("com.example.audioplayer.extra.PATH");

				final boolean autoplay = intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false);
				if (autoplay) {
					final PendingIntent autoplayIntent =
							intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
					if (autoplayIntent != null) {
						try {
							autoplayIntent.send();
						}
						catch (PendingIntent.CanceledException e) {
						}
					}
				}

				// Read before removal for the same reason as in the downloader receiver.
				final boolean counted = isPending(key);
				if (counted) {

					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					broadcastDownloaded(key, path);

					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrentIfChanged();
						stopForeground(true);
					}
				}

				else {
					// An uncounted download is still reported as DOWNLOADED, so listeners learn of
					// it even though the counter is untouched.
					broadcastDownloaded(key, path);
				}
			}

			else if ("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

				// A cancel from the updater only settles the pending set and the counter; nothing
				// is broadcast.
				final String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
				boolean validKey = (key != null && key.length() > 0);
				if (!validKey) {
					return;
				}

				final boolean counted = isPending(key);
				if (counted) {

					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrentIfChanged();
						stopForeground(true);
					}
				}
			}

			else if ("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				// An updater error settles the counter like a cancel, without broadcasting an
				// error.
				final String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
				boolean validKey = (key != null && key.length() > 0);
				if (!validKey) {
					return;
				}

				final boolean counted = isPending(key);
				if (counted) {

					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrentIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder wrapping this service, which gives clients the
		// AudioCacheApi methods directly.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

	/**
	 * Must run before any broadcast or receiver work, since it sets broadcastManager. Each
	 * receiver is registered only if its field is null, and onDestroy unregisters it and nulls the
	 * field again.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// On O and later, notifications need a channel; its id must match the "audio_cache" id
		// used by getNotificationBuilder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationChannel channel =
					new NotificationChannel("audio_cache",
							getString(R.string.audio_manager_notification_channel),
							NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// The shared EMPTY map is never used as the live map; a private map is put in its place
		// before listeners are attached.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(deleteListener);
		}

		cacheMap.statusListener = statusListener;

		if (downloaderReceiver == null) {

			IntentFilter filter = new IntentFilter("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.example.audioplayer.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.example.audioplayer.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.example.audioplayer.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, filter);
			// The guard fields are reset together with registering their receiver, so a guard left
			// over from earlier cannot block a save or load.
			savingFilename = "";
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, filter);
			loadingFilename = "";
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	/**
	 * Dispatches on the intent action; START and SET_ITEM do nothing beyond getting the service
	 * created. START_NOT_STICKY means the system does not restart the service after killing it
	 * unless start requests are still pending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		String action = intent.getAction();
		if (action.equals("com.example.audioplayer.AudioCache.action.START")) {
		}

		else if (action.equals("com.example.audioplayer.AudioCache.action.SAVE_CACHE")) {

			String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
			boolean hasFilename = (filename != null && filename.length() > 0);
			// A missing filename falls back to the current one. For example, SAVE_CACHE with no
			// extra while "b" is current saves under "b". With neither, startSaver rejects the
			// empty name.
			if (!hasFilename
					&& currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}

			// Without ONLY_IF_CHANGED the save always runs; with it, the save is skipped when
			// nothing changed since the last confirmed save.
			boolean onlyIfChanged = intent.getBooleanExtra("com.example.audioplayer.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged) {
				saveCacheFor(filename);
			}
			else if (hasChanged()) {
				saveCacheFor(filename);
			}
		}

		else if (action.equals("com.example.audioplayer.AudioCache.action.LOAD_CACHE")) {
			// Same fallback as SAVE_CACHE; loadFile drops a null or empty result.
			String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
			boolean hasFilename = (filename != null && filename.length() > 0);
			if (!hasFilename
					&& currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			loadFile(filename);
		}

		else if (action.equals("com.example.audioplayer.AudioCache.action.SET_ITEM")) {
		}

		else if (action.equals("com.example.audioplayer.AudioCache.action.DOWNLOAD")) {
			// OVERWRITE from the intent becomes download()'s replace argument.
			String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.example.audioplayer.extra.OVERWRITE", false);

			final boolean autoplay = intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false);
			final PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
			download(fromUri, overwrite, autoplay, autoplayIntent);
		}

		else if (action.equals("com.example.audioplayer.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
			deleteCachedFile(fromUri);
		}

		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onDestroy() {

		// Receivers are unregistered before the final save, so no late broadcast can change the
		// state while the service tears down.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}

		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Runs while cacheMap is still set, because startSaver needs the map to register it for
		// the saver.
		saveCurrentIfChanged();

		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		// The static registry outlives this instance, so listeners pointing at this service are
		// removed from every registered map. selectCache and the merge path reattach them later.
		if (cacheMaps != null) {
			for (AudioCacheMap map : cacheMaps.values()) {
				map.statusListener = null;
				map.deleteListener = null;
			}
		}

		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * These setters do nothing once onDestroy has cleared cacheMap.
	 */
	public final void setFileProgress(String fromUri, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(fromUri, progress);
		}
	}

	public final void setDownloadedFlag(String fromUri, boolean downloaded) {
		if (cacheMap != null) {
			cacheMap.setDownloaded(fromUri, downloaded);
		}
	}

	public final void setStatus(String fromUri, CacheItem.Status status) {
		if (cacheMap != null) {
			cacheMap.setStatus(fromUri, status);
		}
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	public final boolean startDownload(String fromUri) {
		// A plain download with no replace and no autoplay.
		return download(fromUri, false, false, null);
	}

	/**
	 * Returns true when the URI is already pending, already cached with its file present, or a new
	 * download was started. Returns false for a null map, a null or empty URI, or no connectivity.
	 * replace only skips the already-cached check.
	 */
	public final boolean download(String fromUri, boolean replace, boolean autoplay,
								  PendingIntent autoplayIntent) {
		if (isPending(fromUri)) {
			return true;
		}

		boolean validUri = (cacheMap != null && fromUri != null && fromUri.length() > 0);
		if (!validUri) {
			return false;
		}

		// An entry marked cached whose file is gone falls through and is downloaded again.
		boolean duplicate = (!replace && cacheMap.isCached(fromUri));
		if (duplicate) {
			final String path = cacheMap.getPath(fromUri);
			final File file = new File(path);
			boolean exists = file.exists();
			if (exists) {

				cacheMap.setStatus(fromUri, CacheItem.Status.READY);
				broadcastAlreadyInCache(fromUri, path);
				return true;
			}
		}

		boolean online = ConnectivityChecker.isAvailable();
		if (!online) {
			return false;
		}

		// QUEUED is set before the downloader starts, so cancelDownload can cancel the download
		// from this point on.
		cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

		// The cache directory is created before the path is made; the result of mkdirs is not
		// checked.
		final File directory = new File(cacheMap.getDirectory());
		directory.mkdirs();
		final String path = cacheMap.createPath(fromUri);
		cacheMap.setPath(fromUri, path);

		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
		intent.putExtra("com.example.audioplayer.extra.TO_PATH", cacheMap.getPath(fromUri));
		intent.putExtra("com.example.audioplayer.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.example.audioplayer.extra.AUTOPLAY", autoplay);
		// Records which cache file was current, so the receivers can route the result to the
		// updater if the cache has switched before the download finishes.
		intent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", currentFilename);
		intent.putExtra("com.example.audioplayer.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null) {
			intent.putExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT", autoplayIntent);
		}
		intent.putExtra("com.example.audioplayer.extra.OVERWRITE", false);
		ArrayList<String> badTypes = new ArrayList<>();
		badTypes.add("text/html");
		intent.putStringArrayListExtra("com.example.audioplayer.extra.UNACCEPTABLE_MIME_TYPES", badTypes);

		final Notification notification =
				getNotificationBuilder().setContentText("").build();

		// The counter goes up only for a download that is started, so that its end event brings the
		// count back to zero and the service out of the foreground.
		activeDownloads++;
		// The same notification id is later updated by the progress events and removed by
		// stopForeground.
		startForeground(R.id.audio_download_notification, notification);
		startService(intent);

		// Marked pending after the start, so a repeat call returns true without starting a second
		// download.
		addPending(fromUri);

		return true;
	}

	/**
	 * Only QUEUED or DOWNLOADING items are sent a cancel; the result comes back as the
	 * downloader's CANCELLED broadcast, where the counters are settled.
	 */
	public final void cancelDownload(String fromUri) {
		boolean canCancel = (cacheMap != null && fromUri != null && fromUri.length() > 0);
		if (!canCancel) {
			return;
		}

		CacheItem.Status status = cacheMap.getStatus(fromUri);

		boolean cancel = (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING);
		if (cancel) {

			Intent cancelIntent =
					new Intent("com.example.audioplayer.FileDownloader.action.CANCEL", null,
							getApplicationContext(), FileDownloader.class);
			cancelIntent.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
			cancelIntent.putExtra("com.example.audioplayer.extra.TIMESTAMP", System.currentTimeMillis());
			cancelIntent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", currentFilename);
			startService(cancelIntent);
		}
	}

	/**
	 * Returns false for a null map, a null or empty URI, no connectivity, or an entry that is not
	 * cached. Otherwise it returns true, even while the actual delete is still running.
	 */
	public final boolean deleteCachedFile(String fromUri) {
		boolean validCache = (cacheMap != null);
		if (!validCache) {
			return false;
		}

		boolean validUri = (fromUri != null && fromUri.length() > 0);
		if (!validUri) {
			return false;
		}

		if (!ConnectivityChecker.isAvailable()) {
			return false;
		}

		final boolean exists = cacheMap.isCached(fromUri);
		if (exists) {
			final String path = cacheMap.getPath(fromUri);

			boolean validPath = (path != null && path.length() > 0);
			if (!validPath) {
				// A cached entry with no path is reported as handled without changing anything.
				return true;
			}

			File file = new File(path);
			// The file is already gone, so the entry is reset to not-downloaded and READY at once,
			// without a DELETED broadcast.
			if (!file.exists()) {
				cacheMap.setDownloaded(fromUri, false);
				cacheMap.setStatus(fromUri, CacheItem.Status.READY);
				return true;
			}

			// Runs after the task finishes and uses whatever cacheMap holds at that moment.
			FileDeleteTask.DeleteCallback callback =
					new FileDeleteTask.DeleteCallback() {
				@Override
				public void onFinished(boolean deleted) {

					if (deleted) {
						cacheMap.setDownloaded(fromUri, false);
						cacheMap.setStatus(fromUri, CacheItem.Status.READY);
						broadcastDeleted(fromUri, path);
					}
					else {
						String msg = getString(R.string.unable_to_delete_file, path);
						broadcastErrorMessage(fromUri, msg);
					}
				}
			};

			FileDeleteTask task = new FileDeleteTask(callback);
			task.execute(path);
			return true;
		}

		return false;
	}

	/**
	 * True for any known entry, whether or not its file is downloaded; isInCache asks the map
	 * whether the item is cached.
	 */
	public final boolean hasEntry(String fromUri) {
		return (cacheMap != null && cacheMap.contains(fromUri));
	}

	public final boolean isInCache(String fromUri) {
		return (cacheMap != null && cacheMap.isCached(fromUri));
	}

	/**
	 * Returns CacheItem.empty() rather than null when the service has no map.
	 */
	public final CacheItem getCacheItem(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.getItem(fromUri);
		}
		else {
			return CacheItem.empty();
		}
	}

	/**
	 * Returns an empty string when there is no map.
	 */
	public final String getCachePath(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.getPath(fromUri);
		}
		else {
			return "";
		}
	}
}
