/*
 * AudioCacheMap.setStatus calls it outside its lock, on a new entry or changed status.
 */
package com.miritix.nathanielbassey;

public interface CacheStatusListener {
	void onStatusChanged(String key, CacheItem.Status status);
}
