/*
 * Checks two rules of AudioCacheMap under Robolectric: how createPath picks a free file name in
 * the directory from getDirectory, and which entries and files merge keeps when both maps hold a
 * URI.
 */
package com.miritix.nathanielbassey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

	@Test
	public void createPathNumbersNamesThatAreTaken() throws IOException {
		AudioCacheMap map = new AudioCacheMap(null);
		// createPath does not create the directory, so the test makes it before putting files
		// there.
		new File(map.getDirectory()).mkdirs();
		// Uri.getLastPathSegment leaves out the query, so the name is song.mp3.
		String first = map.createPath("http://host/music/song.mp3?x=1");
		assertEquals(new File(map.getDirectory(), "song.mp3").getPath(), first);
		assertTrue(new File(first).createNewFile());
		// Only the file name is checked, so another host still collides: base "song", extension
		// ".mp3", number 1.
		assertEquals(new File(map.getDirectory(), "song-1.mp3").getPath(), map.createPath("http://other/song.mp3"));
	}

	@Test
	public void mergeKeepsDownloadedEntriesAndDeletesTheReplacedFile() throws IOException {
		final List<String> deleted = new ArrayList<>();
		AudioCacheMap map = new AudioCacheMap(new AudioCacheMap.DeleteListener() {
			@Override
			public void onFileDeleted(String fromUri, String toPath, boolean result) {
				deleted.add(fromUri + " " + result);
			}
		});
		File mine = File.createTempFile("mine", ".mp3");
		// "kept" is downloaded here but only QUEUED in other, so merge skips it.
		map.setPath("kept", "/kept.mp3");
		map.setDownloaded("kept", true);
		// "replaced" is downloaded in both to different paths, so the temp file is deleted and the
		// listener gets true.
		map.setPath("replaced", mine.getPath());
		map.setDownloaded("replaced", true);

		AudioCacheMap other = new AudioCacheMap(null);
		other.setStatus("kept", CacheItem.Status.QUEUED);
		other.setPath("replaced", "/theirs.mp3");
		other.setDownloaded("replaced", true);
		// "new" is absent here, so other's entry is copied unchanged.
		other.setStatus("new", CacheItem.Status.ERROR);
		map.merge(other);

		assertEquals("/kept.mp3", map.getPath("kept"));
		assertTrue(map.isCached("kept"));
		assertEquals("/theirs.mp3", map.getPath("replaced"));
		assertFalse(mine.exists());
		assertEquals(List.of("replaced true"), deleted);
		assertEquals(CacheItem.Status.ERROR, map.getStatus("new"));
	}
}
