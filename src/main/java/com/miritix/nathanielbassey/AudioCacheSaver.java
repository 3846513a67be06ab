package com.miritix.nathanielbassey;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name, off the
 * main thread, and broadcasts SAVED, or ERROR when no map is registered or the write fails.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started with startForegroundService, so it must be in the foreground while it works.
		startForeground(R.id.audio_cache_file_notification,
				new NotificationCompat.Builder(this, "audio_cache")
						.setSmallIcon(android.R.drawable.stat_sys_download_done)
						.build());
		// IntentService queues the intent here and handles it on its worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
		// This is null when no map is registered under the name. save() is then skipped and ERROR
		// goes out.
		final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		boolean saved = (map != null && save(this, filename, map));

		Intent result = new Intent(saved ? "com.example.audioplayer.AudioCacheSaver.broadcast.SAVED"
				: "com.example.audioplayer.AudioCacheSaver.broadcast.ERROR");
		// The FILENAME extra tells the receiver which file the result is for.
		result.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * One write at a time, so that the saver and the updater never write one file together.
	 */
	static synchronized boolean save(Context context, String filename, AudioCacheMap map) {
		// The lock is AudioCacheSaver.class, which AudioCacheUpdater shares by calling this same
		// static method. MODE_PRIVATE replaces the file's contents rather than appending.
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			map.write(out);
			return true;
		}
		catch (IOException e) {
			return false;
		}
	}
}
