/*
 * Runs real downloads against an HttpServer on the loopback interface and checks what the cache
 * records and broadcasts. Tests start transfers with DOWNLOAD intents, then step or wait the host
 * so broadcasts posted from download threads are delivered before asserting. The slow.mp3 answer
 * stalls halfway until the release latch opens, holding a download in DOWNLOADING long enough to
 * cancel it or switch caches under it.
 */
package com.miritix.nathanielbassey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	/**
	 * Body of every served .mp3: 100000 bytes of value 7, filled in startServer.
	 */
	private static final byte[] AUDIO = new byte[100000];

	private final AudioCacheHost host = new AudioCacheHost(null);
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;

	/**
	 * Serves AUDIO as audio/mpeg for any .mp3 (for slow.mp3, the second half only after release),
	 * a page as text/html for page.html, and 404 for anything else.
	 */
	@Before
	public void startServer() throws IOException {
		Arrays.fill(AUDIO, (byte)7);
		// Port 0 takes a free port, read back in url(); the cached pool lets a stalled slow.mp3
		// answer run beside other requests.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				if (path.endsWith(".mp3") && !path.startsWith("/missing")) {
					exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
					// The full 100000-byte length is declared up front while only the first 50000
					// are written and flushed before any wait, so the client sees progress
					// mid-file.
					exchange.sendResponseHeaders(200, AUDIO.length);
					OutputStream out = exchange.getResponseBody();
					out.write(AUDIO, 0, AUDIO.length / 2);
					out.flush();
					// A write that fails, as when a cancelled client has closed the connection, or
					// an interrupted wait is swallowed so the exchange still closes.
					try {
						if (path.startsWith("/slow")) {
							release.await(20, TimeUnit.SECONDS);
						}
						out.write(AUDIO, AUDIO.length / 2, AUDIO.length - AUDIO.length / 2);
					}
					catch (InterruptedException | IOException e) {
					}
				}
				else if (path.equals("/page.html")) {
					byte[] page = "<html>not audio</html>".getBytes();
					exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
					exchange.sendResponseHeaders(200, page.length);
					exchange.getResponseBody().write(page);
				}
				else {
					// A length of -1 sends the 404 with no body.
					exchange.sendResponseHeaders(404, -1);
				}
				exchange.close();
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		// Opens the latch first so a handler still waiting on slow.mp3 returns before the server
		// stops.
		release.countDown();
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void download(String fromUri) {
		host.application.startService(host.command("com.example.audioplayer.AudioCache.action.DOWNLOAD")
				.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri));
		host.step();
	}

	private void stepUntilDownloading(String fromUri) throws InterruptedException {
		// Polls at most 2000 times, 5 ms apart, about ten seconds, stepping so the downloader's
		// DOWNLOADING broadcast reaches the service.
		for (int tries = 0; tries < 2000 && host.api.getCacheItem(fromUri).status != CacheItem.Status.DOWNLOADING; tries++) {
			Thread.sleep(5);
			host.step();
		}
		assertEquals(CacheItem.Status.DOWNLOADING, host.api.getCacheItem(fromUri).status);
	}

	@Test
	public void downloadFetchesTheAudioThenReportsItAlreadyInCache() throws IOException {
		String uri = url("/song.mp3");
		host.api.switchCache("download.cache");
		host.waitForAll();
		PendingIntent autoplay = PendingIntent.getBroadcast(host.application, 0,
				new Intent("com.miritix.nathanielbassey.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		host.application.startService(host.command("com.example.audioplayer.AudioCache.action.DOWNLOAD")
				.putExtra("com.example.audioplayer.extra.FROM_URI", uri)
				.putExtra("com.example.audioplayer.extra.AUTOPLAY", true)
				.putExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT", autoplay));
		host.step();
		// One step delivers the command and queues the uri; the transfer has not ended yet.
		assertEquals(CacheItem.Status.QUEUED, host.api.getCacheItem(uri).status);
		host.waitForAll();

		CacheItem item = host.api.getCacheItem(uri);
		assertEquals(CacheItem.Status.DOWNLOADED, item.status);
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(item.path).toPath()));
		assertTrue(host.actions().containsAll(Arrays.asList("AudioCache.broadcast.DOWNLOADING",
				"FileDownloader.broadcast.PROGRESS", "AudioCache.broadcast.DOWNLOADED")));
		// Shows the AUTOPLAY_INTENT was fired as the app's first broadcast.
		assertEquals("com.miritix.nathanielbassey.PLAY", shadowOf(host.application).getBroadcastIntents().get(0).getAction());
		// The map is saved once the last download has ended.
		assertTrue(AudioCacheLoader.read(host.application, "download.cache").isCached(uri));

		// A second request for a cached uri is accepted but answered with ALREADY_IN_CACHE instead
		// of a transfer.
		assertTrue(host.api.startDownload(uri));
		host.waitForAll();
		assertEquals("AudioCache.broadcast.ALREADY_IN_CACHE", host.actions().get(host.actions().size() - 1));
		// No download was started, so the service is not left in the foreground.
		assertTrue(shadowOf((Service)host.api).isForegroundStopped());
	}

	@Test
	public void anHtmlPageOrAMissingFileEndsInError() {
		// An HTML content type and a 404 must each end in ERROR with no file kept at the cache
		// path.
		for (String uri : Arrays.asList(url("/page.html"), url("/missing.mp3"))) {
			download(uri);
			host.waitForAll();
			assertEquals(CacheItem.Status.ERROR, host.api.getCacheItem(uri).status);
			assertFalse(new File(host.api.getCachePath(uri)).exists());
		}
	}

	@Test
	public void cancelStopsARunningAndAWaitingDownload() throws InterruptedException {
		String running = url("/slow.mp3");
		String waiting = url("/waiting.mp3");
		download(running);
		// waiting.mp3 is not slow, so it is still cancellable only if it waits behind slow.mp3
		// rather than running beside it.
		download(waiting);
		stepUntilDownloading(running);

		host.api.cancelDownload(running);
		host.api.cancelDownload(waiting);
		host.step();
		// The server is released only after both cancels, so slow.mp3 must end CANCELLED with its
		// partial file removed.
		release.countDown();
		host.waitForAll();

		for (String uri : Arrays.asList(running, waiting)) {
			assertEquals(CacheItem.Status.CANCELLED, host.api.getCacheItem(uri).status);
			assertFalse(new File(host.api.getCachePath(uri)).exists());
		}
	}

	@Test
	public void aDownloadEndingAfterASwitchIsRecordedInItsOwnCache() throws IOException, InterruptedException {
		String uri = url("/slow.mp3");
		host.api.switchCache("first.cache");
		host.waitForAll();
		download(uri);
		stepUntilDownloading(uri);
		// The switch comes while slow.mp3 is held halfway, so the download ends under
		// second.cache.
		host.api.switchCache("second.cache");
		host.step();
		release.countDown();
		host.waitForAll();

		// The result goes to first.cache, where the download began, not to the current cache.
		assertFalse(host.api.hasEntry(uri));
		assertTrue(host.actions().contains("AudioCache.broadcast.DOWNLOADED"));
		assertTrue(AudioCacheLoader.read(host.application, "first.cache").isCached(uri));
		host.api.switchCache("first.cache");
		assertEquals(CacheItem.Status.DOWNLOADED, host.api.getCacheItem(uri).status);
	}
}
