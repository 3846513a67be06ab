package com.miritix.nathanielbassey;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file named by FILENAME into a new cache map, off the main thread,
 * registers it with AudioCacheService under that name and broadcasts LOADED, FILE_NOT_FOUND or
 * ERROR with the extras it was started with.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
		Intent result;
		try {
			// The map is registered only when the whole file was read. A failed read registers
			// nothing.
			AudioCacheService.putCacheMap(filename, read(this, filename));
			result = new Intent("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED");
		}
		catch (FileNotFoundException e) {
			result = new Intent("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		}
		catch (IOException | IllegalArgumentException e) {
			result = new Intent("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR");
		}
		// The starting extras, FILENAME among them, let a receiver tell which load this result is
		// for.
		result.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	static AudioCacheMap read(Context context, String filename) throws IOException {
		AudioCacheMap map = new AudioCacheMap(null);
		try (InputStream in = context.openFileInput(filename)) {
			map.read(in);
		}
		return map;
	}
}
