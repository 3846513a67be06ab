package com.miritix.nathanielbassey;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Does Android's part for AudioCacheService under Robolectric: it starts the service with the START
 * intent and binds to it, creates and starts each service that is started (one instance a class
 * while it runs, destroyed once it has stopped itself), and runs what was posted to the main thread,
 * so that broadcasts and task results arrive. It keeps every local broadcast it receives and, given
 * a stream, prints them, each service started, each notification shown and each intent sent.
 */
final class AudioCacheHost {
	/**
	 * The filter takes every part-and-event pair. A broadcast outside these is neither kept nor
	 * printed.
	 */
	private static final String[] PARTS =
			{"AudioCache", "FileDownloader", "AudioCacheSaver", "AudioCacheLoader", "AudioCacheUpdater"};
	private static final String[] EVENTS = {"STATUS_CHANGE", "DOWNLOADING", "PROGRESS", "DOWNLOADED",
			"ALREADY_IN_CACHE", "DELETED", "CANCELLED", "SAVED", "LOADED", "FILE_NOT_FOUND", "ERROR"};

	final Application application = RuntimeEnvironment.getApplication();
	final List<Intent> broadcasts = new ArrayList<>();
	final AudioCacheApi api;

	private final PrintStream out;
	private final Map<String,ServiceController<? extends Service>> services = new HashMap<>();
	private final Map<String,Integer> startIds = new HashMap<>();
	private final ThreadPoolExecutor tasks =
			new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	private Set<String> notifications = new HashSet<>();
	private int sentCount;

	AudioCacheHost(PrintStream out) {
		this.out = out;
		// This sends AsyncTask background work to the pool above so it can be awaited.
		ShadowPausedAsyncTask.overrideExecutor(tasks);

		IntentFilter filter = new IntentFilter();
		for (String part : PARTS) {
			for (String event : EVENTS) {
				filter.addAction("com.example.audioplayer." + part + ".broadcast." + event);
			}
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
				print("broadcast " + describe(intent));
			}
		}, filter);

		application.startService(command("com.example.audioplayer.AudioCache.action.START"));
		// The service is created from the START intent here, so it exists before onBind is called
		// on it.
		step();
		Service service = services.get(AudioCacheService.class.getName()).get();
		// onBind is called directly, with no ServiceConnection. The cast needs the service to
		// return a ServiceBinder.
		api = (AudioCacheApi)((ServiceBinder<?>)service.onBind(new Intent(application, AudioCacheService.class)))
				.getService();
	}

	/**
	 * Destroys the services that have stopped themselves, creates and starts the services that were
	 * started, and runs what is due on the main thread.
	 */
	@SuppressWarnings("unchecked")
	void step() {
		// Work posted to the main thread runs first, since it may stop services or start new ones.
		shadowOf(Looper.getMainLooper()).idle();
		Iterator<Map.Entry<String,ServiceController<? extends Service>>> iterator = services.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String,ServiceController<? extends Service>> entry = iterator.next();
			Service service = entry.getValue().get();
			// As on Android, stopSelf(startId) stops the service only for the last start it was given.
			if (shadowOf(service).isStoppedBySelf()
					&& shadowOf(service).getStopSelfId() == startIds.get(entry.getKey())) {
				entry.getValue().destroy();
				// Removed, so the next start of this class creates a new instance, as Android
				// does.
				iterator.remove();
			}
		}

		Intent intent;
		while ((intent = shadowOf(application).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> controller = services.get(name);
			try {
				if (controller == null) {
					// The instance is created once, with the first intent. Later intents go to it
					// through startCommand.
					controller = Robolectric.buildService((Class<? extends Service>)Class.forName(name), intent).create();
					services.put(name, controller);
					startIds.put(name, 0);
				}
			}
			catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			// Start ids count from 1 for each instance, because creation resets the count to 0.
			int startId = startIds.get(name) + 1;
			startIds.put(name, startId);
			print("service started " + intent.getComponent().getShortClassName() + " " + describe(intent));
			controller.withIntent(intent).startCommand(0, startId);
		}
		// Runs what the start commands posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();

		Set<String> shown = new HashSet<>();
		NotificationManager manager = (NotificationManager)application.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			Bundle extras = notification.extras;
			shown.add("notification " + extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
					+ extras.getCharSequence(Notification.EXTRA_TEXT) + " " + extras.getInt(Notification.EXTRA_PROGRESS)
					+ "/" + extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		}
		// Only notifications that are new since the last step are printed. Replacing the set makes
		// one that went away and came back print again.
		for (String line : shown) {
			if (!notifications.contains(line)) {
				print(line);
			}
		}
		notifications = shown;

		List<Intent> sent = shadowOf(application).getBroadcastIntents();
		// sentCount makes each global broadcast print once across steps.
		for (; sentCount < sent.size(); sentCount++) {
			print("sent " + describe(sent.get(sentCount)));
		}
	}

	/**
	 * Steps until every started service has finished and nothing is left to deliver.
	 */
	void waitForAll() {
		// After 60 seconds of waiting, the still-running services are reported in an exception.
		long deadline = System.currentTimeMillis() + 60000;
		while (true) {
			step();
			// Done when AudioCacheService is the only service left, or no service is left.
			boolean servicesDone = (services.size() == (services.containsKey(AudioCacheService.class.getName()) ? 1 : 0));
			if (servicesDone && tasks.getCompletedTaskCount() == tasks.getTaskCount()
					&& shadowOf(Looper.getMainLooper()).isIdle()
					&& shadowOf(application).peekNextStartedService() == null) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				throw new IllegalStateException("still running: " + services.keySet());
			}
			try {
				// The wait lets IntentService worker threads and the task pool move on.
				Thread.sleep(5);
			}
			catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Destroys AudioCacheService, as Android does when it stops it.
	 */
	void stop() {
		// AudioCacheService must still be running. A second stop throws NullPointerException.
		services.remove(AudioCacheService.class.getName()).destroy();
		step();
	}

	/**
	 * An intent for AudioCacheService with the given action, to start it with.
	 */
	Intent command(String action) {
		return new Intent(application, AudioCacheService.class).setAction(action);
	}

	List<String> actions() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : broadcasts) {
			actions.add(intent.getAction().replace("com.example.audioplayer.", ""));
		}
		return actions;
	}

	private void print(String line) {
		if (out != null) {
			out.println(line);
		}
	}

	private static String describe(Intent intent) {
		// String.valueOf keeps a null action from throwing.
		StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()).replace("com.example.audioplayer.", ""));
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// Keys are sorted so the printed lines come out in a stable order.
			for (String key : new TreeSet<>(extras.keySet())) {
				text.append(' ').append(key.replace("com.example.audioplayer.extra.", "")).append('=').append(extras.get(key));
			}
		}
		return text.toString();
	}
}
