/*
 * Drives the audio cache service under Robolectric: a test creates it, takes it through its
 * binder, sends action intents as start commands, and then runs every service those commands
 * started until none is left. Each local broadcast in the service family is caught in one list,
 * which helpers filter by short action name or by status extra. A local HTTP server supplies a
 * 3,000,000-byte file and a 404 path. The cache folder is emptied first so that files from an
 * earlier test never count.
 */
package com.dalvitix.dev28.hymnplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The audio cache service, started and bound as Android does, downloading from 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Full action, broadcast and extra names are these prefixes plus a short name, so a misspelt
	 * short name only shows up as a missing broadcast or extra.
	 */
	private static final String ACTION = "com.dalvitix.dev28.hymnplayer.AudioCache.action.";
	private static final String BROADCAST = "com.dalvitix.dev28.hymnplayer.AudioCache.broadcast.";
	private static final String EXTRA = "com.dalvitix.dev28.hymnplayer.extra.";

	/**
	 * Filled in arrival order by the receiver; tests clear it so that only what a later command
	 * produced is checked.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private Application app;
	private LocalServer server;
	private String hymn;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new LocalServer().serve("/hymn.mp3", 200, "audio/mpeg", new byte[3000000])
				.serve("/gone.mp3", 404, "text/plain", "gone".getBytes());
		// The full URL with its random port is the key that the service's map and the broadcasts
		// use.
		hymn = server.url("/hymn.mp3");
		// This is the folder the downloaded file is later asserted to sit in; listFiles gives null
		// when the folder is missing, and the loop condition allows for that.
		File[] old = new File(AudioCacheMap.EMPTY.getFolder()).listFiles();
		for (int i = 0; old != null && i < old.length; i++) {
			old[i].delete();
		}
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "SAVED", "LOADED", "ERROR", "DELETED"}) {
			filter.addAction(BROADCAST + name);
		}
		// An intent that carries the default category only matches a filter that lists that
		// category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Runs every service that was started, as Android would, until all have finished. */
	private void runStartedServices() throws Exception {
		// A started service can start another, so the loop alternates between draining the loopers
		// and launching the next recorded start until none is queued.
		while (true) {
			Loopers.idleAll();
			Intent next = shadowOf(app).getNextStartedService();
			if (next == null) {
				return;
			}
			Class<? extends Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
			// Each recorded start gets its own controller, so the service is created before its
			// command runs with flags 0 and start id 1.
			Robolectric.buildService(type, next).create().startCommand(0, 1);
		}
	}

	private ServiceController<AudioCacheService> startService() {
		return Robolectric.buildService(AudioCacheService.class).create();
	}

	@SuppressWarnings("unchecked")
	private AudioCacheService bind(ServiceController<AudioCacheService> controller) {
		// Calls onBind directly instead of bindService; the cast is unchecked, so a different
		// binder type fails here with ClassCastException.
		return ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent(app, AudioCacheService.class))).getService();
	}

	private void command(ServiceController<AudioCacheService> controller, String action, String extra, String value) throws Exception {
		controller.withIntent(new Intent(ACTION + action).putExtra(EXTRA + extra, value)).startCommand(0, 1);
		runStartedServices();
	}

	private List<String> actions(String ofStatus) {
		List<String> names = new ArrayList<>();
		for (Intent intent : broadcasts) {
			String name = intent.getAction().substring(BROADCAST.length());
			// With ofStatus null it gathers the short names of all broadcasts that are not
			// STATUS_CHANGE; otherwise it gathers the STATUS extra of each STATUS_CHANGE, and the
			// argument's text is never used, e.g. [STATUS_CHANGE(QUEUED), DOWNLOADED] gives
			// [QUEUED].
			if (name.equals("STATUS_CHANGE") == (ofStatus != null)) {
				names.add(ofStatus != null ? intent.getStringExtra(EXTRA + "STATUS") : name);
			}
		}
		return names;
	}

	private Intent last(String name) {
		Intent found = null;
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals(BROADCAST + name)) {
				found = intent;
			}
		}
		// The latest match, or null when none arrived.
		return found;
	}

	private AudioCacheMap readCacheFile(String filename) throws Exception {
		return AudioCacheMap.read(new FileInputStream(app.getFileStreamPath(filename)));
	}

	@Test
	public void downloadsIntoTheCacheWithANotificationAndSavesTheMap() throws Exception {
		ServiceController<AudioCacheService> controller = startService();
		AudioCacheService service = bind(controller);
		// Making a cache file current starts work of its own, so that work is run and its
		// broadcasts dropped before the download is checked.
		service.setCurrent("download.cache", false);
		runStartedServices();
		broadcasts.clear();

		command(controller, "DOWNLOAD", "FROM_URI", hymn);
		// Only STATUS_CHANGE extras are collected here, so the separate DOWNLOADING and DOWNLOADED
		// broadcasts do not appear in this list.
		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), actions("status"));
		Intent downloaded = last("DOWNLOADED");
		assertEquals(hymn, downloaded.getStringExtra(EXTRA + "FROM_URI"));
		File file = new File(downloaded.getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(new File(AudioCacheMap.EMPTY.getFolder()), file.getParentFile());
		assertEquals(3000000, file.length());
		// The service shows its download notification in the foreground, then both leaves the
		// foreground and removes the notification once the download ends.
		assertEquals(R.id.audio_download_notification, shadowOf(controller.get()).getLastForegroundNotificationId());
		assertTrue(shadowOf(controller.get()).isForegroundStopped());
		assertTrue(shadowOf(controller.get()).getNotificationShouldRemoved());
		assertEquals("download.cache", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
		// Reading the file back proves the map was written to disk, not only kept in memory.
		assertTrue(readCacheFile("download.cache").isDownloaded(hymn));

		// The bound client reads the item through the service that ServiceBinder gave it.
		assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(hymn).status);
		assertTrue(service.hasFile(hymn));
		assertEquals(file.getPath(), service.getPath(hymn));

		broadcasts.clear();
		command(controller, "DOWNLOAD", "FROM_URI", hymn);
		// A second request for a cached URI reports ALREADY_IN_CACHE with the same path and goes
		// straight to READY, without a new download.
		assertEquals(List.of("ALREADY_IN_CACHE"), actions(null));
		assertEquals(List.of("READY"), actions("status"));
		assertEquals(file.getPath(), last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		assertTrue(shadowOf(controller.get()).isForegroundStopped());

		Files.write(file.toPath(), new byte[1]);
		// The file was cut to one byte; with OVERWRITE the download runs again and restores all
		// 3,000,000 bytes.
		controller.withIntent(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", hymn).putExtra(EXTRA + "OVERWRITE", true)).startCommand(0, 1);
		runStartedServices();
		assertEquals(3000000, file.length());
	}

	@Test
	public void theCacheFileIsSavedAndLoadedBack() throws Exception {
		ServiceController<AudioCacheService> controller = startService();
		AudioCacheService service = bind(controller);
		service.setCurrent("saved.cache", false);
		command(controller, "DOWNLOAD", "FROM_URI", hymn);
		broadcasts.clear();
		// An empty filename still saves to the current cache file, as the SAVED broadcast shows.
		command(controller, "SAVE_CACHE", "FILENAME", "");
		assertEquals("saved.cache", last("SAVED").getStringExtra(EXTRA + "FILENAME"));

		// A change made while the saver runs is still unsaved when the saver reports SAVED.
		controller.withIntent(new Intent(ACTION + "SAVE_CACHE")).startCommand(0, 1);
		Thread.sleep(5);
		service.setStatus(server.url("/other.mp3"), CacheItem.Status.QUEUED);
		runStartedServices();
		broadcasts.clear();
		// SAVED is expected only because the status change was left out of the save already
		// running; ONLY_IF_CHANGED then finds it unsaved.
		controller.withIntent(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true)).startCommand(0, 1);
		runStartedServices();
		assertEquals(List.of("SAVED"), actions(null));

		// After null is registered for this name, the new service starts without the hymn and has
		// it only once its load reports LOADED.
		AudioCacheService.registerMap("saved.cache", null);
		ServiceController<AudioCacheService> fresh = startService();
		AudioCacheService reloaded = bind(fresh);
		reloaded.setCurrent("saved.cache", false);
		assertFalse(reloaded.hasFile(hymn));
		runStartedServices();
		assertEquals("saved.cache", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(reloaded.hasFile(hymn));
		assertEquals(service.getPath(hymn), reloaded.getPath(hymn));
		assertEquals(CacheItem.Status.DOWNLOADED, reloaded.getItem(hymn).status);

		broadcasts.clear();
		// Loading a file that was never saved gives ERROR and no other broadcast.
		command(fresh, "LOAD_CACHE", "FILENAME", "nothing.cache");
		assertEquals(List.of("ERROR"), actions(null));
	}

	@Test
	public void deleteRemovesTheFileAndADownloadUnderAnotherCacheFileGoesToThatFile() throws Exception {
		ServiceController<AudioCacheService> controller = startService();
		AudioCacheService service = bind(controller);
		service.setCurrent("first.cache", false);
		command(controller, "DOWNLOAD", "FROM_URI", hymn);
		File file = new File(service.getPath(hymn));
		assertTrue(file.exists());

		// DELETE removes both the file on disk and the map entry and reports the path it removed.
		command(controller, "DELETE", "FROM_URI", hymn);
		assertFalse(file.exists());
		assertEquals(file.getPath(), last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(service.hasFile(hymn));

		// The download is tagged with first.cache; second.cache is current when it ends.
		broadcasts.clear();
		controller.withIntent(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", hymn)).startCommand(0, 1);
		service.setCurrent("second.cache", false);
		runStartedServices();
		assertEquals(hymn, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		// The finished item is missing from the map of second.cache but present in first.cache on
		// disk, and the file stays.
		assertFalse(service.isTracked(hymn));
		assertTrue(readCacheFile("first.cache").isDownloaded(hymn));
		assertTrue(file.exists());
	}

	@Test
	public void aMergeKeepsOneOfTwoDownloadedFilesAndDeletesTheOther() throws Exception {
		// Both maps point the same URI at different downloaded files; merging keeps the target's
		// file, copies entries it lacks, and deletes the other file once, telling its listener
		// done is true.
		final List<String> deleted = new ArrayList<>();
		AudioCacheMap.FileDeleteListener listener = new AudioCacheMap.FileDeleteListener() {
			@Override
			public void onFileDeleted(String filename, String fullPath, boolean done) {
				deleted.add(filename + " " + fullPath + " " + done);
			}
		};
		AudioCacheMap kept = new AudioCacheMap(listener);
		AudioCacheMap other = new AudioCacheMap(null);
		new File(kept.getFolder()).mkdirs();
		for (AudioCacheMap map : new AudioCacheMap[] {kept, other}) {
			String name = map == kept ? "kept.mp3" : "other.mp3";
			// Both files go into the kept map's folder, so the deletion of other.mp3 can be seen
			// at that path.
			Files.write(new File(kept.getFolder(), name).toPath(), new byte[1]);
			map.setFilename(hymn, name);
			map.setDownloaded(hymn, true);
		}
		// This entry exists only in the other map, so the merge must copy it across.
		other.setFilename("http://127.0.0.1/new.mp3", "new.mp3");

		kept.mergeFrom(other);
		assertEquals(new File(kept.getFolder(), "kept.mp3").getPath(), kept.getPath(hymn));
		assertTrue(kept.contains("http://127.0.0.1/new.mp3"));
		File otherFile = new File(kept.getFolder(), "other.mp3");
		assertFalse(otherFile.exists());
		assertEquals(List.of(hymn + " " + otherFile.getPath() + " true"), deleted);
	}

	@Test
	public void aDownloadErrorMarksTheItemAndIsBroadcast() throws Exception {
		ServiceController<AudioCacheService> controller = startService();
		AudioCacheService service = bind(controller);
		String gone = server.url("/gone.mp3");
		// No cache file is made current before this download; the 404 still marks the item ERROR
		// and names the URI and status code.
		command(controller, "DOWNLOAD", "FROM_URI", gone);
		assertEquals(CacheItem.Status.ERROR, service.getItem(gone).status);
		Intent error = last("ERROR");
		assertEquals(gone, error.getStringExtra(EXTRA + "FILE"));
		assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
		assertNull(last("DOWNLOADED"));
	}
}
