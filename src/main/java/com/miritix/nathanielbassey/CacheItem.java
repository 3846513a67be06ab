package com.miritix.nathanielbassey;

/**
 * What the cache map keeps for one source URI. An item does not change; the map replaces it.
 */
public class CacheItem {

	/**
	 * The cache file stores these by name. Renaming or removing one makes older files fail to
	 * read, because valueOf throws IllegalArgumentException.
	 */
	public enum Status {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public final Status status;
	public final String path;
	public final boolean downloaded;
	public final int progress;

	public CacheItem(Status status, String path, boolean downloaded, int progress) {
		this.status = status;
		this.path = path;
		this.downloaded = downloaded;
		this.progress = progress;
	}

	/**
	 * The item for a URI the map does not hold.
	 */
	public static CacheItem empty() {
		return new CacheItem(Status.READY, "", false, 0);
	}

	@Override
	public String toString() {
		return "status=" + status + " path=" + path + " downloaded=" + downloaded + " progress=" + progress;
	}
}
