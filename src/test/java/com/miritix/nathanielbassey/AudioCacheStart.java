/*
 * Splits each command into words: the first picks the action, the second is its uri or filename,
 * and later words are options or a value. A command either becomes an intent started on the
 * service, as an app would send it, or a direct call on host.api. host.step() after each one lets
 * the resulting broadcasts be delivered before the next command runs.
 */
package com.miritix.nathanielbassey;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The start: runs AudioCacheService under Robolectric, its host here, and carries out the commands
 * of the system property "commands", separated by ';', as an app would, printing what comes back.
 * Not a test: surefire's patterns do not pick it up; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheStart {
	private AudioCacheHost host;

	@Test
	public void start() {
		host = new AudioCacheHost(System.out);
		for (String command : System.getProperty("commands", "").split(";")) {
			String[] words = command.trim().split("\\s+");
			// A blank command, like the one left by a trailing ';' or an unset property, splits to
			// a single empty word and is skipped.
			if (words[0].length() > 0) {
				System.out.println("> " + command.trim());
				run(words);
				host.step();
			}
		}
		host.waitForAll();
	}

	private void run(String[] words) {
		String argument = (words.length > 1) ? words[1] : "";
		String value = (words.length > 2) ? words[2] : "";
		switch (words[0]) {
			case "download":
				Intent download = host.command("com.example.audioplayer.AudioCache.action.DOWNLOAD")
						.putExtra("com.example.audioplayer.extra.FROM_URI", argument);
				for (int index = 2; index < words.length; index++) {
					if (words[index].equals("replace")) {
						download.putExtra("com.example.audioplayer.extra.OVERWRITE", true);
					}
					if (words[index].equals("autoplay")) {
						Intent play = new Intent("com.miritix.nathanielbassey.PLAY").putExtra("uri", argument);
						download.putExtra("com.example.audioplayer.extra.AUTOPLAY", true);
						download.putExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(
								host.application, argument.hashCode(), play, PendingIntent.FLAG_IMMUTABLE));
					}
				}
				host.application.startService(download);
				break;
			case "cancel":
				host.api.cancelDownload(argument);
				break;
			case "delete":
				host.application.startService(host.command("com.example.audioplayer.AudioCache.action.DELETE")
						.putExtra("com.example.audioplayer.extra.FROM_URI", argument));
				break;
			case "save":
				Intent save = host.command("com.example.audioplayer.AudioCache.action.SAVE_CACHE");
				for (int index = 1; index < words.length; index++) {
					// Every word other than "changed" is taken as the filename, so with several
					// the last one wins.
					if (words[index].equals("changed")) {
						save.putExtra("com.example.audioplayer.extra.ONLY_IF_CHANGED", true);
					}
					else {
						save.putExtra("com.example.audioplayer.extra.FILENAME", words[index]);
					}
				}
				host.application.startService(save);
				break;
			case "load":
				host.application.startService(host.command("com.example.audioplayer.AudioCache.action.LOAD_CACHE")
						.putExtra("com.example.audioplayer.extra.FILENAME", argument));
				break;
			case "switch":
				host.api.switchCache(argument);
				break;
			case "merge":
				host.api.loadIfNotFound(argument);
				break;
			case "status":
				// The value must be an exact Status name such as QUEUED; anything else makes
				// valueOf throw and ends the run.
				host.api.setStatus(argument, CacheItem.Status.valueOf(value));
				break;
			case "progress":
				host.api.setFileProgress(argument, Integer.parseInt(value));
				break;
			case "downloaded":
				// parseBoolean gives false for any word but "true", in any letter case.
				host.api.setDownloadedFlag(argument, Boolean.parseBoolean(value));
				break;
			case "item":
				String path = host.api.getCachePath(argument);
				// An unknown uri has an empty path, and new File("") is not a file, so it prints
				// "no file".
				File file = new File(path);
				System.out.println("item " + argument + ": hasEntry=" + host.api.hasEntry(argument)
						+ " isInCache=" + host.api.isInCache(argument) + " " + host.api.getCacheItem(argument)
						+ " cachePath=" + path + (file.isFile() ? " file of " + file.length() + " bytes" : " no file"));
				break;
			case "files":
				for (File privateFile : host.application.getFilesDir().listFiles()) {
					System.out.println("file " + privateFile.getName() + " of " + privateFile.length() + " bytes");
				}
				break;
			case "wait":
				host.waitForAll();
				break;
			case "stop":
				host.stop();
				break;
			default:
				System.out.println("unknown command: " + words[0]);
		}
	}
}
