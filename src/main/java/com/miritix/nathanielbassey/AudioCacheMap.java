package com.miritix.nathanielbassey;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache map: for each source URI, the CacheItem that tells where its audio file is and how far
 * its download has come. The saver reads a map on its own thread, so every call holds the map's lock.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onFileDeleted(String fromUri, String toPath, boolean deleted);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	CacheStatusListener statusListener;
	DeleteListener deleteListener;

	private final Map<String,CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	public synchronized boolean contains(String fromUri) {
		return items.containsKey(fromUri);
	}

	public synchronized CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		// getItem never returns null. A URI the map does not hold reads as READY, with an empty
		// path, not downloaded, at progress 0.
		return (item != null) ? item : CacheItem.empty();
	}

	public CacheItem.Status getStatus(String fromUri) {
		return getItem(fromUri).status;
	}

	/**
	 * Adds the entry when it is new, and tells the status listener when the status changes.
	 */
	public void setStatus(String fromUri, CacheItem.Status status) {
		CacheStatusListener listener;
		// The listener is picked under the lock but called after it is released, so it can call
		// back into this map without holding the lock.
		synchronized (this) {
			CacheItem item = getItem(fromUri);
			// A new entry counts as a change even when its status is READY, the same as the empty
			// item's.
			boolean changed = (!items.containsKey(fromUri) || item.status != status);
			items.put(fromUri, new CacheItem(status, item.path, item.downloaded, item.progress));
			listener = changed ? statusListener : null;
		}
		if (listener != null) {
			listener.onStatusChanged(fromUri, status);
		}
	}

	/**
	 * This setter, setDownloaded and setPath add the entry when it is new, starting from the empty
	 * item's values, and never tell the status listener.
	 */
	public synchronized void setProgress(String fromUri, int progress) {
		CacheItem item = getItem(fromUri);
		items.put(fromUri, new CacheItem(item.status, item.path, item.downloaded, progress));
	}

	public synchronized void setDownloaded(String fromUri, boolean downloaded) {
		CacheItem item = getItem(fromUri);
		items.put(fromUri, new CacheItem(item.status, item.path, downloaded, item.progress));
	}

	public synchronized void setPath(String fromUri, String path) {
		CacheItem item = getItem(fromUri);
		items.put(fromUri, new CacheItem(item.status, path, item.downloaded, item.progress));
	}

	/**
	 * True when the map holds the URI and its download has finished.
	 */
	public boolean isCached(String fromUri) {
		return getItem(fromUri).downloaded;
	}

	public String getPath(String fromUri) {
		return getItem(fromUri).path;
	}

	/**
	 * The folder downloads go to.
	 */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
	}

	/**
	 * A path in getDirectory() named after the URI's last path segment, numbered ("song-1.mp3") when
	 * a file of that name is already there.
	 */
	public String createPath(String fromUri) {
		String name = Uri.parse(fromUri).getLastPathSegment();
		if (name == null || name.length() <= 0) {
			name = "audio";
		}
		int dot = name.lastIndexOf('.');
		// With dot > 0, a name like ".mp3" stays whole as the base, and its numbered form is
		// ".mp3-1".
		String base = (dot > 0) ? name.substring(0, dot) : name;
		String extension = (dot > 0) ? name.substring(dot) : "";

		File file = new File(getDirectory(), name);
		// With song.mp3 and song-1.mp3 both taken, the result is song-2.mp3.
		for (int number = 1; file.exists(); number++) {
			file = new File(getDirectory(), base + "-" + number + extension);
		}
		return file.getAbsolutePath();
	}

	/**
	 * Keeps the other map's entries in this one, except that a downloaded entry is not replaced by
	 * one that is not. Where both hold a URI downloaded to different files, the other's file is kept
	 * and this one's is deleted.
	 */
	public void merge(AudioCacheMap other) {
		Map<String,CacheItem> otherItems;
		// The other map's entries are copied under its own lock, which is released before this one
		// is taken. That way two maps merging into each other never hold both locks.
		synchronized (other) {
			otherItems = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			for (Map.Entry<String,CacheItem> entry : otherItems.entrySet()) {
				CacheItem mine = items.get(entry.getKey());
				CacheItem theirs = entry.getValue();
				// A downloaded entry here is replaced only by a downloaded one.
				if (mine != null && mine.downloaded) {
					if (!theirs.downloaded) {
						continue;
					}
					// When the paths are the same, both entries name one file, so nothing is
					// deleted.
					if (!mine.path.equals(theirs.path)) {
						boolean deleted = new File(mine.path).delete();
						if (deleteListener != null) {
							deleteListener.onFileDeleted(entry.getKey(), mine.path, deleted);
						}
					}
				}
				// An entry here that was not downloaded is replaced outright, and its file is left
				// alone.
				items.put(entry.getKey(), theirs);
			}
		}
	}

	public synchronized void write(OutputStream stream) throws IOException {
		DataOutputStream out = new DataOutputStream(stream);
		// Layout: the count, then for each entry the URI, status name, path, downloaded and
		// progress. read() must follow this order. writeUTF throws on a string over 65535 encoded
		// bytes.
		out.writeInt(items.size());
		for (Map.Entry<String,CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.status.name());
			out.writeUTF(item.path);
			out.writeBoolean(item.downloaded);
			out.writeInt(item.progress);
		}
		// The caller owns the stream and closes it. This only flushes what was written through to
		// it.
		out.flush();
	}

	/**
	 * Reads what write() wrote. A status it does not know throws IllegalArgumentException.
	 */
	public synchronized void read(InputStream stream) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		int count = in.readInt();
		// Entries are added to what the map already holds. A short stream throws EOFException and
		// keeps the entries read so far.
		for (int index = 0; index < count; index++) {
			String fromUri = in.readUTF();
			CacheItem.Status status = CacheItem.Status.valueOf(in.readUTF());
			// Java evaluates arguments left to right, so path, downloaded and progress are read in
			// the order write() wrote them.
			items.put(fromUri, new CacheItem(status, in.readUTF(), in.readBoolean(), in.readInt()));
		}
	}
}
