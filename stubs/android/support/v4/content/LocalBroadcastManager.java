// Stands in for the support library's LocalBroadcastManager, which no registry here serves. It does
// the same work: a broadcast sent from any thread reaches, on the main thread and after
// sendBroadcast has returned, every receiver of this process registered with a matching filter.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class LocalBroadcastManager {
	private static LocalBroadcastManager instance;

	private final Context context;
	private final Handler handler;
	private final Map<BroadcastReceiver,ArrayList<IntentFilter>> receivers = new LinkedHashMap<>();

	private LocalBroadcastManager(Context context) {
		this.context = context;
		handler = new Handler(context.getMainLooper());
	}

	public static synchronized LocalBroadcastManager getInstance(Context context) {
		Context application = context.getApplicationContext();
		// Unlike the support library, which keeps its first instance for good, this stub makes a
		// fresh one, dropping all registrations, whenever the application context differs, as
		// under Robolectric each test gets a new one.
		if (instance == null || instance.context != application) {
			instance = new LocalBroadcastManager(application);
		}
		return instance;
	}

	public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		synchronized (receivers) {
			if (!receivers.containsKey(receiver)) {
				receivers.put(receiver, new ArrayList<IntentFilter>());
			}
			receivers.get(receiver).add(filter);
		}
	}

	public void unregisterReceiver(BroadcastReceiver receiver) {
		synchronized (receivers) {
			receivers.remove(receiver);
		}
	}

	public boolean sendBroadcast(final Intent intent) {
		final ArrayList<BroadcastReceiver> matching = new ArrayList<>();
		synchronized (receivers) {
			for (Map.Entry<BroadcastReceiver,ArrayList<IntentFilter>> entry : receivers.entrySet()) {
				for (IntentFilter filter : entry.getValue()) {
					if (filter.match(intent.getAction(), intent.getType(), intent.getScheme(), intent.getData(),
							intent.getCategories(), "LocalBroadcastManager") >= 0) {
						matching.add(entry.getKey());
						break;
					}
				}
			}
		}
		if (matching.isEmpty()) {
			return false;
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				for (BroadcastReceiver receiver : matching) {
					boolean registered;
					synchronized (receivers) {
						registered = receivers.containsKey(receiver);
					}
					if (registered) {
						receiver.onReceive(context, intent);
					}
				}
			}
		});
		return true;
	}
}
