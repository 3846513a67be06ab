/*
 * Checks AudioCacheService through the AudioCacheHost each test builds: its status bookkeeping,
 * its replies to FileDownloader broadcasts, deleting cached files, and saving the map on stop.
 * Local broadcasts are delivered through the main looper, so each test calls host.step() or
 * host.waitForAll() before it asserts. host.actions() is compared in a short form such as
 * "AudioCache.broadcast.DOWNLOADING", while the intents in host.broadcasts keep their full action.
 */
package com.miritix.nathanielbassey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private final AudioCacheHost host = new AudioCacheHost(null);

	private Intent downloading(String fromUri, String cacheFilename) {
		// Imitates the local broadcast FileDownloader sends when it begins a file, naming the uri
		// and the cache file the download belongs to.
		return new Intent("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING")
				.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri)
				.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", cacheFilename);
	}

	@Test
	public void startCreatesTheChannelRegistersReceiversAndBinds() {
		NotificationManager manager = host.application.getSystemService(NotificationManager.class);
		assertNotNull(manager.getNotificationChannel("audio_cache"));
		// host.api is the service instance itself, so the calls in these tests reach it directly
		// rather than through intents.
		assertTrue(host.api instanceof AudioCacheService);

		LocalBroadcastManager.getInstance(host.application).sendBroadcast(downloading("song", ""));
		host.step();
		assertEquals(CacheItem.Status.DOWNLOADING, host.api.getCacheItem("song").status);
		assertTrue(host.actions().contains("AudioCache.broadcast.DOWNLOADING"));
	}

	@Test
	public void entriesAreKeptPerUriAndEachStatusChangeIsBroadcast() {
		// The repeated QUEUED is no change, so only it and the later DOWNLOADING give
		// STATUS_CHANGE; progress and the downloaded flag are stored without a broadcast.
		host.api.setStatus("a", CacheItem.Status.QUEUED);
		host.api.setStatus("a", CacheItem.Status.QUEUED);
		host.api.setFileProgress("a", 40);
		host.api.setDownloadedFlag("a", true);
		host.api.setStatus("a", CacheItem.Status.DOWNLOADING);
		host.step();

		assertEquals(Arrays.asList("AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.STATUS_CHANGE"),
				host.actions());
		assertEquals("DOWNLOADING", host.broadcasts.get(1).getStringExtra("com.example.audioplayer.extra.STATUS"));
		CacheItem item = host.api.getCacheItem("a");
		assertEquals(CacheItem.Status.DOWNLOADING, item.status);
		assertEquals(40, item.progress);
		assertTrue(host.api.hasEntry("a") && host.api.isInCache("a"));
		// An unknown uri has no entry, yet getCacheItem still answers with a READY item and
		// getCachePath with an empty string.
		assertFalse(host.api.hasEntry("b") || host.api.isInCache("b"));
		assertEquals(CacheItem.Status.READY, host.api.getCacheItem("b").status);
		assertEquals("", host.api.getCachePath("b"));
	}

	@Test
	public void deleteRemovesTheCachedFileOrReportsWhyNot() throws IOException {
		// A real file and its directory are both recorded as downloaded in a saved map, which then
		// becomes the current cache.
		File directory = new File(host.application.getFilesDir(), "audio");
		File song = new File(directory, "song.mp3");
		directory.mkdirs();
		new FileOutputStream(song).close();
		AudioCacheMap map = new AudioCacheMap(null);
		map.setPath("song", song.getPath());
		map.setDownloaded("song", true);
		map.setPath("folder", directory.getPath());
		map.setDownloaded("folder", true);
		AudioCacheSaver.save(host.application, "delete.cache", map);
		host.api.switchCache("delete.cache");
		host.waitForAll();

		host.application.startService(host.command("com.example.audioplayer.AudioCache.action.DELETE")
				.putExtra("com.example.audioplayer.extra.FROM_URI", "song"));
		host.waitForAll();
		// DELETE removes the file, clears the cached state and returns the status to READY.
		assertFalse(song.exists());
		assertFalse(host.api.isInCache("song"));
		assertEquals(CacheItem.Status.READY, host.api.getCacheItem("song").status);
		assertTrue(host.actions().contains("AudioCache.broadcast.DELETED"));

		// A folder that still holds a file cannot be deleted.
		new FileOutputStream(song).close();
		// True only means the uri is known; the failed delete of a non-empty directory shows later
		// as an ERROR broadcast carrying unable_to_delete_file formatted with the path.
		assertTrue(host.api.deleteCachedFile("folder"));
		host.waitForAll();
		Intent error = host.broadcasts.get(host.broadcasts.size() - 1);
		assertEquals("com.example.audioplayer.AudioCache.broadcast.ERROR", error.getAction());
		assertEquals(host.application.getString(R.string.unable_to_delete_file, directory.getPath()),
				error.getStringExtra("com.example.audioplayer.extra.ERROR_MESSAGE"));

		assertFalse(host.api.deleteCachedFile("unknown"));
	}

	@Test
	public void stopUnregistersTheReceiversAndSavesTheChangedMap() throws IOException {
		host.api.switchCache("stop.cache");
		host.waitForAll();
		// This change marks the map as changed, which stop must write to stop.cache.
		host.api.setStatus("a", CacheItem.Status.QUEUED);

		host.stop();
		host.waitForAll();
		assertEquals(CacheItem.Status.QUEUED, AudioCacheLoader.read(host.application, "stop.cache").getStatus("a"));

		int count = host.broadcasts.size();
		// Only this injected intent should be added: a stopped service has unregistered its
		// receivers and sends no DOWNLOADING reply.
		LocalBroadcastManager.getInstance(host.application).sendBroadcast(downloading("a", "stop.cache"));
		host.step();
		assertEquals(count + 1, host.broadcasts.size());
	}
}
