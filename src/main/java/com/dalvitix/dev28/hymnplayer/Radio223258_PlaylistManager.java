/*
 * Runs playlist work on the single IntentService worker thread. LOAD reads a saved playlist file
 * and checks its age. EXPAND builds a new playlist from string-array resources on top of the
 * current one and can save it, and SAVE writes the current playlist to a private file. Results are
 * shared through the static currentPlaylist, which EXPAND and SAVE read, so both depend on an
 * earlier LOAD, EXPAND or setCurrentPlaylist. Each step records its status in memory and in shared
 * preferences, where the static getStatus helpers read it, and announces results as local
 * broadcasts.
 */
package com.dalvitix.dev28.hymnplayer;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service loads, builds and saves Playlists asynchronously. It also will send out the
 * appropriate broadcasts to indicate its status and completeness.
 */
public class Radio223258_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance and is readable by other components. A
	 * successful LOAD or EXPAND replaces it, EXPAND uses it as its source, and SAVE writes it out.
	 */
	private static Playlist currentPlaylist;
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio223258_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by a CANCEL intent on the main thread and read on the worker thread, hence volatile.
	 * Nothing in the class clears it, so it stays set for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistBuilder expandTask;
	/**
	 * Holds the file task of the most recent load or save, because savePlaylist reuses this field;
	 * a cancel or onDestroy therefore reaches whichever file operation ran last.
	 */
	private volatile Playlist.PlaylistFile loadTask;
	/**
	 * In-memory copy of the status; setStatus also persists it so that components without a
	 * reference to the service can query it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio223258_PlaylistManager() {
		super("Radio223258_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels work still in progress when the service is torn down. File tasks are left alone
	 * while the status is SAVING, so a running write can finish.
	 */
	@Override
	public void onDestroy() {
		// make sure tasks are cancelled.

		if (status != PlaylistStatus.SAVING) {
			if (loadTask != null
					&& (loadTask.fileState == Playlist.PlaylistFile.FileState.FILE_STATE_LOADING || loadTask.fileState == Playlist.PlaylistFile.FileState.FILE_STATE_SAVING)) {
				loadTask.fileState = Playlist.PlaylistFile.FileState.FILE_STATE_CANCELLED;
			}
		}
		if (expandTask != null && (expandTask.state == Playlist.PlaylistBuilder.BuilderState.BUILDER_STATE_STARTED || expandTask.state == Playlist.PlaylistBuilder.BuilderState.BUILDER_STATE_RUNNING)) {
			expandTask.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect at once even
	 * while onHandleIntent is busy. The intent is still passed to super, so it also reaches
	 * onHandleIntent, where CANCEL does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		boolean cancel = false;
		if (intent != null) {
			if ((Radio223258_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
				cancel = true;
			}
		}

		if (cancel) {
			// set a flag checked by the load and expand handlers.
			cancelled = true;
			// the running tasks are not stopped synchronously; their state is set to
			// 'cancelled' and they are checked once they return.
			if (loadTask != null) {
				loadTask.fileState = Playlist.PlaylistFile.FileState.FILE_STATE_CANCELLED;
			}
			if (expandTask != null) {
				expandTask.cancel();
			}
			// Stopping the service leads to onDestroy, which cancels any builder still started or
			// running.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Intents are handled one at a time in arrival order on one worker thread, so LOAD, EXPAND and
	 * SAVE never overlap within this service.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if ((Radio223258_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				String filenameExtra = intent.getStringExtra("com.dalvitix.dev28.hymnplayer.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, one day. createLoadIntent passes 0,
				// which loadPlaylist treats as no age limit.
				long maxAgeExtra = intent.getLongExtra("com.dalvitix.dev28.hymnplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				// consume parameters - validate
				if (filenameExtra == null || "".equals(filenameExtra)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filenameExtra, null);
					return;
				}

				// do task
				Playlist playlist = loadPlaylist(filenameExtra, maxAgeExtra);

				// The load may finish before the cancel is noticed, so any playlist read here is
				// discarded and the result is reported as cancelled.
				if (cancelled ||
						(loadTask != null && loadTask.isCancelled()) ||
						(expandTask != null && expandTask.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filenameExtra, null);
					return;
				}

				// broadcast result.
				if (playlist == null) {
					// broadcast failure
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Radio223258_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is whatever loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING,
					// or still LOADING when the file task ended in its error state.
					broadcastIntent.putExtra("com.dalvitix.dev28.hymnplayer.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.dalvitix.dev28.hymnplayer.PlaylistManager.extra.FILENAME", filenameExtra);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					// broadcast success

					// don't forget to save the playlist to the private member; this makes it more readily available
					// to other consumers
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Radio223258_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Assigned before the broadcast is sent, so receivers that call
					// getCurrentPlaylist already see the new playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra("com.dalvitix.dev28.hymnplayer.PlaylistManager.extra.FILENAME", filenameExtra);
					broadcastIntent.putExtra("com.dalvitix.dev28.hymnplayer.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

			} else if ((Radio223258_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {

				// set the state to EXPANDING before doing anything else.
				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND has no source of its own; it needs a playlist from an earlier LOAD or
				// setCurrentPlaylist.
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// The id is captured now so that the cancel and error broadcasts below can carry
				// it.
				String playlistIdExtra = currentPlaylist.id;
				// The caller must supply all four array ids. getStringArray throws
				// Resources.NotFoundException for an id with no resource behind it.
				int filesResIdExtra = intent.getIntExtra("com.dalvitix.dev28.hymnplayer.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResIdExtra = intent.getIntExtra("com.dalvitix.dev28.hymnplayer.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descripsResIdExtra = intent.getIntExtra("com.dalvitix.dev28.hymnplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResIdExtra = intent.getIntExtra("com.dalvitix.dev28.hymnplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filenameExtra = intent.getStringExtra("com.dalvitix.dev28.hymnplayer.PlaylistManager.extra.FILENAME");
				// An empty filename turns saving off here. A missing (null) filename passes this
				// test and is then rejected by savePlaylist with ERROR_SAVING.
				boolean saveExtra = !"".equals(filenameExtra) && intent.getBooleanExtra("com.dalvitix.dev28.hymnplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				Playlist newPlaylist = null;

				// cancelled before expanding started.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else if (currentPlaylist != null) {
					// consume parameters - validate
					Resources r = getResources();
					if (r != null) {
						// The builder is seeded with the current playlist's id, name, track,
						// position and modes, so the expanded playlist resumes where the old one
						// stood.
						expandTask = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);

						// consume parameters - unpack resources
						String[] fileNames = r.getStringArray(filesResIdExtra);
						String[] titles = r.getStringArray(titlesResIdExtra);
						String[] descriptions = r.getStringArray(descripsResIdExtra);
						String[] trackTypes = r.getStringArray(trackTypesResIdExtra);

						// slight initialization of expandTask
						expandTask.currentTrack = currentPlaylist.currentTrack;
						expandTask.currentPosition = currentPlaylist.currentPosition;
						expandTask.repeatMode = currentPlaylist.repeatMode;
						expandTask.shuffleMode = currentPlaylist.shuffleMode;

						// do task
						newPlaylist = expandTask.addTracks(fileNames, titles, descriptions, trackTypes).build();
					}
				}

				// A CANCEL handled during build marks the builder as cancelled; any playlist it
				// produced is dropped.
				if (expandTask != null && expandTask.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistIdExtra);
					return;
				}

				// broadcast result
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the new playlist before currentPlaylist is
					// replaced and before receivers hear of it.
					AudioService.onPlaylistExpanded(newPlaylist);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Radio223258_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = newPlaylist;
					broadcastIntent.putExtra("com.dalvitix.dev28.hymnplayer.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
					// The save runs right after the broadcast on the same thread, so the status
					// moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (saveExtra) {
						savePlaylist(newPlaylist, filenameExtra);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistIdExtra);
				}

			} else if ((Radio223258_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// consume parameters
				Playlist playlist = currentPlaylist;
				String filenameExtra = intent.getStringExtra("com.dalvitix.dev28.hymnplayer.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, filenameExtra);
			} else if ((Radio223258_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {

				// nothing more to do
			}
		}
	}

	/**
	 * Reads the file through a new PlaylistFile kept in loadTask, so a cancel can reach it, then
	 * judges freshness from timeSaved. Returns null for a cancelled, failed, stale, missing or
	 * unreadable file, and the status records which case occurred.
	 */
	private Playlist loadPlaylist(String filename, long expirationMillis) {
		Playlist playlist = null;

		loadTask = new Playlist.PlaylistFile();
		try {
			// Taken before reading, so the time spent loading does not count toward the file's
			// age.
			long now = System.currentTimeMillis();

			loadTask.load(Radio223258_PlaylistManager.this, filename);
			if (loadTask.isCancelled() || loadTask.fileState == Playlist.PlaylistFile.FileState.FILE_STATE_ERROR) {
				// if cancelled, will be null;
			} else {
				long fileAgeMillis = now - loadTask.timeSaved;

				// Example: with a limit of 86400000 and a file saved 3600000 ms ago, the age
				// 3600000 is in range, so the result is FRESH. A timeSaved later than now gives a
				// negative age, which is STALE unless the limit is 0 or less.
				if (expirationMillis <= 0 || (0 <= fileAgeMillis && fileAgeMillis <= expirationMillis)) {
					playlist = new Playlist(loadTask, Radio223258_PlaylistManager.this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			}

		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Wraps the playlist in a PlaylistFile held in loadTask, and tracks the write through its file
	 * states: SAVING, then SAVED or ERROR.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		loadTask = new Playlist.PlaylistFile(playlist);

		try {
			DataOutputStream out = null;
			try {
				loadTask.fileState = Playlist.PlaylistFile.FileState.FILE_STATE_SAVING;
				// openFileOutput with MODE_PRIVATE writes into the app's private storage and
				// replaces any existing file of that name.
				out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
				loadTask.write(out);
				loadTask.fileState = Playlist.PlaylistFile.FileState.FILE_STATE_SAVED;
			} catch (IOException ioe) {
				loadTask.fileState = Playlist.PlaylistFile.FileState.FILE_STATE_ERROR;
				// Rethrown so that, after the finally block closes the stream, the outer catch
				// sends the ERROR_SAVING broadcast.
				throw ioe;
			} finally {
				// The nested finally closes the stream even if flush throws; an IOException from
				// either call also lands in the outer catch.
				if (out != null) {
					try {
						out.flush();
					} finally {
						out.close();
					}
				}
			}

			setStatus(PlaylistStatus.SAVED);

			// broadcast result
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(Radio223258_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.dalvitix.dev28.hymnplayer.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(broadcastIntent);
			// This return skips the error reporting below, which runs only after an IOException
			// reaches the outer catch.
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously on the calling thread, so a getStatus call made after this
	 * returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// keep the persisted status in shared preferences up to date.
		SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev28.hymnplayer.Radio223258.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("com.dalvitix.dev28.hymnplayer.Radio223258.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				stat = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return stat;
	}

	static boolean isExpanding(ContextWrapper context) {

		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Builds an explicit LOAD intent for this service with maximum age 0, which turns off the
	 * staleness check.
	 */
	static Intent createLoadIntent(
            Context context, String filename) {
		Intent intent = new Intent(
                (Radio223258_PlaylistManager.getActionPrefix() + "action.LOAD"),
				null, context, Radio223258_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev28.hymnplayer.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.dalvitix.dev28.hymnplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Every error and cancel path ends here. The broadcast carries the current status name, and
	 * adds the filename and playlist id only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Radio223258_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.dalvitix.dev28.hymnplayer.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.dalvitix.dev28.hymnplayer.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.dalvitix.dev28.hymnplayer.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The action and broadcast strings are this prefix plus "action." or "broadcast." names;
	 * senders and receivers must build the same strings.
	 */
	public static String getActionPrefix() {
		return "com.dalvitix.dev28.hymnplayer.Radio223258.PlaylistManager.";
	}

}
