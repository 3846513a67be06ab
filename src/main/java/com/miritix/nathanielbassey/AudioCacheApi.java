/*
 * Calls keyed by fromUri act on an entry of the current cache map; switchCache and loadIfNotFound
 * take the name of a cache file in the app's private storage.
 */
package com.miritix.nathanielbassey;

import android.app.PendingIntent;

/**
 * What a bound client calls on AudioCacheService, which hands itself over through ServiceBinder.
 */
public interface AudioCacheApi {
	void switchCache(String filename);

	void loadIfNotFound(String filename);

	boolean startDownload(String fromUri);

	boolean download(String fromUri, boolean replace, boolean autoplay, PendingIntent autoplayIntent);

	void cancelDownload(String fromUri);

	boolean deleteCachedFile(String fromUri);

	boolean hasEntry(String fromUri);

	/**
	 * The tests expect true for an entry whose downloaded flag is set, as AudioCacheMap.isCached
	 * gives.
	 */
	boolean isInCache(String fromUri);

	CacheItem getCacheItem(String fromUri);

	String getCachePath(String fromUri);

	void setFileProgress(String fromUri, int progress);

	void setDownloadedFlag(String fromUri, boolean downloaded);

	void setStatus(String fromUri, CacheItem.Status status);
}
