/*
 * Sends action intents to the playlist manager service and checks the broadcasts it sends, the
 * playlist it keeps in static state and the status it persists. Each test begins with no current
 * playlist so state never carries over. run builds a new service for each command unless a
 * controller is passed in, then drains all loopers. expand points files, titles, descriptions and
 * track types at the same activity class array, which gives a known 11-entry list to check
 * against.
 */
package com.dalvitix.dev28.hymnplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * The prefix comes from the manager itself; broadcast names are it plus "broadcast.", action
	 * names it plus "action.".
	 */
	private static final String PREFIX = Radio223258_PlaylistManager.getActionPrefix();
	private static final String EXTRA = "com.dalvitix.dev28.hymnplayer.PlaylistManager.extra.";

	private final List<Intent> broadcasts = new ArrayList<>();
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Radio223258_PlaylistManager.setCurrentPlaylist(null);
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(PREFIX + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	private Intent action(String name, String filename) {
		// A null filename leaves the extra out, so the missing-parameter paths can be tested.
		Intent intent = new Intent(PREFIX + "action." + name, null, app, Radio223258_PlaylistManager.class);
		if (filename != null) {
			intent.putExtra(EXTRA + "FILENAME", filename);
		}
		return intent;
	}

	private ServiceController<Radio223258_PlaylistManager> run(ServiceController<Radio223258_PlaylistManager> controller, Intent intent) {
		if (controller == null) {
			// Without a controller, a new service is built for this intent, so each command runs
			// on a fresh instance unless the caller passes one to reuse.
			controller = Robolectric.buildService(Radio223258_PlaylistManager.class, intent).create();
		}
		controller.withIntent(intent).startCommand(0, 1);
		Loopers.idleAll();
		return controller;
	}

	private Intent lastBroadcast() {
		// Throws when nothing arrived; every command tested here sends at least one broadcast.
		return broadcasts.get(broadcasts.size() - 1);
	}

	private String last() {
		return lastBroadcast().getAction().substring((PREFIX + "broadcast.").length());
	}

	private Playlist playlist() {
		// One track and non-default play fields, so expanding and loading can be checked to keep
		// them.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("radio-1", "Morning hymns");
		builder.currentTrack = 2;
		builder.currentPosition = 1500L;
		builder.repeatMode = 1;
		builder.shuffleMode = 1;
		return builder.addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"first"}, new String[] {"audio"}).build();
	}

	private Intent expand(String filename) {
		Intent intent = action("EXPAND", filename);
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.activity_000_classes);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.activity_000_classes);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.activity_000_classes);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.activity_000_classes);
		// Asks for a save once expanding ends, which is why PLAYLIST_SAVED follows
		// PLAYLIST_EXPANDED.
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return intent;
	}

	@Test
	public void expandBuildsTheTracksKeepsThePlayFieldsAndSaves() {
		// With no current playlist, expanding fails with ERROR_EXPANDING.
		run(null, expand("list.bin"));
		assertEquals("ERROR", last());
		assertEquals("ERROR_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

		broadcasts.clear();
		Radio223258_PlaylistManager.setCurrentPlaylist(playlist());
		run(null, expand("list.bin"));
		assertEquals("PLAYLIST_EXPANDED", broadcasts.get(0).getAction().substring((PREFIX + "broadcast.").length()));
		assertEquals("radio-1", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals("PLAYLIST_SAVED", last());
		assertEquals(PlaylistStatus.SAVED, Radio223258_PlaylistManager.getStatus(app));

		Playlist expanded = Radio223258_PlaylistManager.getCurrentPlaylist();
		// Expanding replaces the one track with one per array entry, 11 in all, and entry 4 is
		// Html82173 in every column.
		assertEquals(11, expanded.tracks.size());
		assertEquals("Html82173", expanded.tracks.get(4).fileName);
		assertEquals("Html82173", expanded.tracks.get(4).trackType);
		assertEquals("Morning hymns", expanded.name);
		assertEquals(2, expanded.currentTrack);
		assertEquals(1500L, expanded.currentPosition);
		assertEquals(1, expanded.repeatMode);
		assertEquals(1, expanded.shuffleMode);
		// The expanded playlist is the same object that AudioService holds.
		assertSame(expanded, AudioService.playlist);
	}

	@Test
	public void loadGivesTheSavedPlaylistUnlessStaleOrMissing() throws Exception {
		Radio223258_PlaylistManager.setCurrentPlaylist(playlist());
		run(null, action("SAVE", "saved.bin"));
		assertEquals("PLAYLIST_SAVED", last());
		Radio223258_PlaylistManager.setCurrentPlaylist(null);

		run(null, Radio223258_PlaylistManager.createLoadIntent(app, "saved.bin"));
		assertEquals("PLAYLIST_LOADED", last());
		assertEquals("radio-1", lastBroadcast().getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist loaded = Radio223258_PlaylistManager.getCurrentPlaylist();
		assertEquals("Morning hymns", loaded.name);
		assertEquals("first", loaded.tracks.get(0).description);
		assertEquals(1500L, loaded.currentPosition);
		// A load with no maximum age ends with the status FRESH.
		assertEquals(PlaylistStatus.FRESH, Radio223258_PlaylistManager.getStatus(app));

		// Sleeping 20 ms makes the saved file older than the 5 ms maximum age, so the load reports
		// STALE and sends PLAYLIST_NOT_LOADED.
		Thread.sleep(20);
		Intent stale = action("LOAD", "saved.bin");
		stale.putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L);
		run(null, stale);
		assertEquals("PLAYLIST_NOT_LOADED", last());
		assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

		run(null, Radio223258_PlaylistManager.createLoadIntent(app, "nothing.bin"));
		// A file that was never saved gives the status NOT_FOUND.
		assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

		run(null, action("LOAD", null));
		assertEquals("ERROR", last());
		assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
		// None of the failed loads replaced the playlist loaded earlier.
		assertSame(loaded, Radio223258_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void saveNeedsAPlaylistAndAFilename() {
		// Saving fails without a current playlist, and again without a filename.
		run(null, action("SAVE", "x.bin"));
		assertEquals("ERROR", last());
		assertEquals("ERROR_SAVING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

		broadcasts.clear();
		Radio223258_PlaylistManager.setCurrentPlaylist(playlist());
		run(null, action("SAVE", null));
		assertEquals("ERROR", last());
		assertEquals("ERROR_SAVING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void cancelEndsTheNextLoadAndTheStatusIsPersisted() {
		Radio223258_PlaylistManager.setCurrentPlaylist(playlist());
		run(null, action("SAVE", "c.bin"));
		// The controller is reused so the load reaches the same service instance as the cancel;
		// that load then ends with CANCELLED_LOADING.
		ServiceController<Radio223258_PlaylistManager> controller = run(null, action("CANCEL", null));
		run(controller, Radio223258_PlaylistManager.createLoadIntent(app, "c.bin"));
		assertEquals("ERROR", last());
		assertEquals("CANCELLED_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

		assertEquals(PlaylistStatus.CANCELLED_LOADING, Radio223258_PlaylistManager.getStatus(app));
		assertFalse(Radio223258_PlaylistManager.isLoadingOrExpanding(app));
		// Writing EXPANDING straight into the manager's preferences shows that the status helpers
		// read the persisted value: all three checks that include expanding become true.
		app.getSharedPreferences("com.dalvitix.dev28.hymnplayer.Radio223258.PlaylistManager", Context.MODE_PRIVATE)
				.edit().putString("STATUS", "EXPANDING").commit();
		assertTrue(Radio223258_PlaylistManager.isExpanding(app));
		assertTrue(Radio223258_PlaylistManager.isLoadingOrExpanding(app));
		assertTrue(Radio223258_PlaylistManager.isSavingOrExpanding(app));
	}
}
