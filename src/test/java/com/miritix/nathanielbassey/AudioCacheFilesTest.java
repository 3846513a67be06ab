/*
 * Tests the cache-file commands of AudioCacheService, driven through AudioCacheHost and its bound
 * api. Each command or api call is followed by waitForAll, so the loader, saver and their
 * broadcasts have finished before anything is asserted. Results are judged by private files in the
 * app's storage and by counting the broadcast actions the host recorded.
 */
package com.miritix.nathanielbassey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
	/**
	 * A null stream keeps the host silent; its constructor already starts and binds
	 * AudioCacheService.
	 */
	private final AudioCacheHost host = new AudioCacheHost(null);

	/**
	 * Writes a cache file straight through AudioCacheSaver.save, with no service, holding one
	 * downloaded entry, e.g. "stored" at "/stored.mp3"; its status stays READY, taken from
	 * CacheItem.empty().
	 */
	private void writeCache(String filename, String fromUri) {
		AudioCacheMap map = new AudioCacheMap(null);
		map.setPath(fromUri, "/" + fromUri + ".mp3");
		map.setDownloaded(fromUri, true);
		AudioCacheSaver.save(host.application, filename, map);
	}

	/**
	 * Starts the service with the action and extras, then waits until every service it set off has
	 * stopped.
	 */
	private void start(String action, String filename, boolean onlyIfChanged) {
		host.application.startService(host.command(action)
				.putExtra("com.example.audioplayer.extra.FILENAME", filename)
				.putExtra("com.example.audioplayer.extra.ONLY_IF_CHANGED", onlyIfChanged));
		host.waitForAll();
	}

	/**
	 * Matches actions with the com.example.audioplayer. prefix already stripped by host.actions(),
	 * e.g. "AudioCache.broadcast.SAVED".
	 */
	private int count(String action) {
		return Collections.frequency(host.actions(), action);
	}

	@Test
	public void saveWritesOnlyWhenAskedOrChangedAndLoadReportsMissingFiles() {
		host.api.switchCache("save.cache");
		host.waitForAll();
		// With ONLY_IF_CHANGED set and nothing changed since the switch, the test expects no file
		// to be written.
		start("com.example.audioplayer.AudioCache.action.SAVE_CACHE", "save.cache", true);
		assertFalse(host.application.getFileStreamPath("save.cache").exists());

		host.api.setStatus("a", CacheItem.Status.QUEUED);
		start("com.example.audioplayer.AudioCache.action.SAVE_CACHE", "save.cache", true);
		assertTrue(host.application.getFileStreamPath("save.cache").exists());
		assertEquals(1, count("AudioCache.broadcast.SAVED"));

		// A load with an empty filename is expected to broadcast LOADED.
		start("com.example.audioplayer.AudioCache.action.LOAD_CACHE", "", false);
		assertEquals(1, count("AudioCache.broadcast.LOADED"));
		// ERROR is checked as a rise from this baseline, since earlier steps may have sent some.
		int errors = count("AudioCache.broadcast.ERROR");
		start("com.example.audioplayer.AudioCache.action.LOAD_CACHE", "nothing.cache", false);
		assertEquals(errors + 1, count("AudioCache.broadcast.ERROR"));
	}

	@Test
	public void switchSavesTheOldMapAndLoadsOrReusesTheNew() {
		writeCache("stored.cache", "stored");
		host.api.switchCache("live.cache");
		host.waitForAll();
		host.api.setStatus("live", CacheItem.Status.QUEUED);
		host.api.setFileProgress("live", 30);
		host.api.setDownloadedFlag("live", true);

		host.api.switchCache("stored.cache");
		host.waitForAll();
		assertTrue(host.api.isInCache("stored"));
		// The test expects entries of live.cache not to be carried into stored.cache.
		assertFalse(host.api.hasEntry("live"));

		// Without its map in memory, live.cache comes back from the file it was saved to.
		AudioCacheService.putCacheMap("live.cache", null);
		host.api.switchCache("live.cache");
		host.waitForAll();
		CacheItem item = host.api.getCacheItem("live");
		assertEquals(CacheItem.Status.QUEUED, item.status);
		assertEquals(30, item.progress);
		assertTrue(item.downloaded);
		// Baseline: switching back must add no LOADED broadcast, so the map still registered for
		// stored.cache is reused instead of read again.
		int loads = count("AudioCache.broadcast.LOADED");

		host.api.switchCache("stored.cache");
		host.waitForAll();
		assertTrue(host.api.isInCache("stored"));
		assertEquals(loads, count("AudioCache.broadcast.LOADED"));
	}

	@Test
	public void mergeJoinsTheOtherFileDeletesItAndHappensOnce() {
		host.api.switchCache("target.cache");
		host.waitForAll();
		host.api.setStatus("mine", CacheItem.Status.QUEUED);
		writeCache("merged.cache", "theirs");

		host.api.loadIfNotFound("merged.cache");
		host.waitForAll();
		assertTrue(host.api.hasEntry("mine"));
		assertTrue(host.api.isInCache("theirs"));
		// After the merge the test expects the merged file to be gone.
		assertFalse(host.application.getFileStreamPath("merged.cache").exists());

		// A second merge under the same name is expected to be skipped even though the file exists
		// again, so "again" never enters the map.
		writeCache("merged.cache", "again");
		host.api.loadIfNotFound("merged.cache");
		host.waitForAll();
		assertFalse(host.api.hasEntry("again"));
	}
}
