package com.miritix.nathanielbassey;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is no longer the current one: in the map
 * registered under AUDIO_CACHE_FILENAME, or else in the file read back, KEY is marked downloaded at
 * PATH and the file is saved. It broadcasts SAVED, or ERROR, with the extras it was started with.
 * Started with startForegroundService, it goes to the foreground as the saver does.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
		boolean saved = false;
		try {
			// A map still registered in memory is updated in place, so a later save of that map
			// keeps the download.
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				// When there is no file yet, an empty map still records the entry.
				map = getFileStreamPath(filename).exists()
						? AudioCacheLoader.read(this, filename) : new AudioCacheMap(null);
			}
			map.setPath(key, intent.getStringExtra("com.example.audioplayer.extra.PATH"));
			map.setDownloaded(key, true);
			// The status is set last, so a status listener hears DOWNLOADED only once the path and
			// flag are in place.
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			saved = save(this, filename, map);
		}
		catch (IOException | IllegalArgumentException e) {
		}

		Intent result = new Intent(saved ? "com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED"
				: "com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR");
		result.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
