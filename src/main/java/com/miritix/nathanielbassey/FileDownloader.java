package com.miritix.nathanielbassey;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file a start command, off the main thread and in the order started, and reports
 * each step with a local broadcast. A CANCEL names a URI: every download of it started before the
 * CANCEL ends CANCELLED, whether it is waiting or running.
 */
public class FileDownloader extends IntentService {
	/**
	 * A concurrent set, because the main thread adds to it while the worker thread reads and
	 * removes.
	 */
	private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The cancel is noted here, on the main thread, so that it reaches a running download at
		// once; its turn in the queue comes after every download it cancels, and ends it.
		if ("com.example.audioplayer.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			// A CANCEL must carry FROM_URI, because this set throws NullPointerException on a null
			// key.
			cancelled.add(intent.getStringExtra("com.example.audioplayer.extra.FROM_URI"));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
		if ("com.example.audioplayer.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			// Removed when its own turn comes, so downloads of the same URI started after the
			// CANCEL are not cancelled.
			cancelled.remove(fromUri);
			return;
		}
		// The CANCEL arrived before this download's turn, so it ends without connecting.
		if (cancelled.contains(fromUri)) {
			send(intent, "com.example.audioplayer.FileDownloader.broadcast.CANCELLED");
			return;
		}

		final File file = new File(intent.getStringExtra("com.example.audioplayer.extra.TO_PATH"));
		boolean overwrite = intent.getBooleanExtra("com.example.audioplayer.extra.OVERWRITE", false);
		// The existing file is left untouched and the download ends in ERROR.
		if (!overwrite && file.exists()) {
			sendError(intent, "File already exists: " + file);
			return;
		}

		// The file may have been created or truncated only once this is true. Only then does a
		// failure delete it, and an existing file is never deleted before that.
		boolean writing = false;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)new URL(fromUri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("com.example.audioplayer.extra.ACCEPT_HEADER"));
			int code = connection.getResponseCode();
			// Any status outside 200 to 299 ends the download before the file is opened.
			if (code < 200 || code >= 300) {
				sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			String type = connection.getContentType();
			ArrayList<String> badTypes =
					intent.getStringArrayListExtra("com.example.audioplayer.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type is compared, without parameters and in lowercase: "Audio/MPEG;
			// charset=x" gives "audio/mpeg". The list must hold lowercase types.
			if (type != null && badTypes != null
					&& badTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
				sendError(intent, "Unacceptable content type: " + type);
				return;
			}

			// This is -1 when the length is unknown. Then done never equals total, and progress
			// goes out on time alone.
			final long total = connection.getContentLengthLong();
			send(intent, "com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING");

			long done = 0;
			// Starting at 0, the first chunk always sends progress.
			long lastProgressTime = 0;
			writing = true;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) >= 0) {
					// Checked after each read, so a cancel takes effect no later than when the
					// current read returns. The chunk just read is not written.
					if (cancelled.contains(fromUri)) {
						break;
					}
					out.write(buffer, 0, count);
					done += count;

					// Progress goes out at most five times a second, and when the last byte is in.
					long now = System.currentTimeMillis();
					if (now - lastProgressTime >= 200 || done == total) {
						lastProgressTime = now;
						Intent progress = new Intent("com.example.audioplayer.FileDownloader.broadcast.PROGRESS");
						progress.putExtras(intent);
						progress.putExtra("com.example.audioplayer.extra.PROGRESS_BYTES", done);
						progress.putExtra("com.example.audioplayer.extra.TOTAL_BYTES", total);
						LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
					}
				}
			}
			// The partial file is deleted. The URI stays in the set until the CANCEL's own turn.
			if (cancelled.contains(fromUri)) {
				file.delete();
				send(intent, "com.example.audioplayer.FileDownloader.broadcast.CANCELLED");
				return;
			}
			send(intent, "com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED");
		}
		catch (IOException e) {
			// Once writing has begun, a failure deletes the partial file.
			if (writing) {
				file.delete();
			}
			sendError(intent, e.toString());
		}
		finally {
			if (connection != null) {
				// Runs on every return path, the early ones included.
				connection.disconnect();
			}
		}
	}

	/**
	 * Each broadcast carries the extras of the download it tells of.
	 */
	private void send(Intent download, String action) {
		Intent intent = new Intent(action);
		intent.putExtras(download);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void sendError(Intent download, String message) {
		Intent intent = new Intent("com.example.audioplayer.FileDownloader.broadcast.ERROR");
		intent.putExtras(download);
		intent.putExtra("com.example.audioplayer.extra.ERROR_MESSAGE", message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
