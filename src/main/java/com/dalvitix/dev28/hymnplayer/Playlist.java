/*
 * Holds a playlist as tracks plus the play position and the repeat and shuffle modes.
 * PlaylistBuilder makes one from parallel string arrays, and PlaylistFile makes one from a saved
 * app-private file and writes it back in the same binary layout it reads. Both helpers expose a
 * volatile state that another thread may set to cancelled, which makes a long build or load stop
 * early. A Playlist made from a file shares that file's track list rather than copying it.
 */
package com.dalvitix.dev28.hymnplayer;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** A playlist of tracks with its play position and modes. */
public class Playlist {

	/** One track: its file name, title, description and track type. */
	public static class Track {
		public final String fileName;
		public final String title;
		public final String description;
		public final String trackType;

		Track(String fileName, String title, String description, String trackType) {
			this.fileName = fileName;
			this.title = title;
			this.description = description;
			this.trackType = trackType;
		}
	}

	public final String id;
	public final String name;
	public final List<Track> tracks;
	/**
	 * Unlike the identity fields, these can change after construction, and PlaylistFile(Playlist)
	 * reads their values as they stand then.
	 */
	public int currentTrack;
	public long currentPosition;
	public int repeatMode;
	public int shuffleMode;

	private Playlist(String id, String name, List<Track> tracks, int currentTrack, long currentPosition, int repeatMode, int shuffleMode) {
		this.id = id;
		this.name = name;
		this.tracks = tracks;
		this.currentTrack = currentTrack;
		this.currentPosition = currentPosition;
		this.repeatMode = repeatMode;
		this.shuffleMode = shuffleMode;
	}

	/** The playlist that a file has loaded. */
	public Playlist(PlaylistFile file, Context context) {
		this(file.id, file.name, file.tracks, file.currentTrack, file.currentPosition, file.repeatMode, file.shuffleMode);
	}

	/** Builds a playlist from string arrays of track fields; can be cancelled from another thread. */
	public static class PlaylistBuilder {
		public enum BuilderState {
			BUILDER_STATE_STARTED,
			BUILDER_STATE_RUNNING,
			BUILDER_STATE_FINISHED,
			BUILDER_STATE_CANCELLED
		}

		/**
		 * volatile so that a cancel from another thread is seen by a running addTracks loop; build
		 * returns null whenever the state is CANCELLED.
		 */
		public volatile BuilderState state = BuilderState.BUILDER_STATE_STARTED;
		/**
		 * Set these before build, which copies them into the playlist as they stand.
		 */
		public int currentTrack;
		public long currentPosition;
		public int repeatMode;
		public int shuffleMode;
		private final String id;
		private final String name;
		private final List<Track> tracks = new ArrayList<>();

		public PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public void cancel() {
			state = BuilderState.BUILDER_STATE_CANCELLED;
		}

		public boolean isCancelled() {
			return state == BuilderState.BUILDER_STATE_CANCELLED;
		}

		/** A track for each file; a field that its array lacks is empty. */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if (!isCancelled()) {
				state = BuilderState.BUILDER_STATE_RUNNING;
			}
			// The cancel check runs on every track, so a cancel mid-loop stops adding at once. The
			// tracks already added stay, but build will return null.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				tracks.add(new Track(files[i], field(titles, i), field(descriptions, i), field(trackTypes, i)));
			}
			return this;
		}

		private static String field(String[] values, int i) {
			// Every array must be non-null, and a shorter one fills the missing entries with "".
			// For example, 3 files and 2 titles make the third title empty.
			return i < values.length ? values[i] : "";
		}

		/** @return the playlist, or null when cancelled. */
		public Playlist build() {
			if (isCancelled()) {
				return null;
			}
			state = BuilderState.BUILDER_STATE_FINISHED;
			// The copy means later addTracks calls do not change a playlist already built, and
			// build may be called again for another copy.
			return new Playlist(id, name, new ArrayList<>(tracks), currentTrack, currentPosition, repeatMode, shuffleMode);
		}
	}

	/** A playlist's app-private file: loads it, or writes one playlist to it. */
	public static class PlaylistFile {
		public enum FileState {
			FILE_STATE_NEW,
			FILE_STATE_LOADING,
			FILE_STATE_LOADED,
			FILE_STATE_SAVING,
			FILE_STATE_SAVED,
			FILE_STATE_CANCELLED,
			FILE_STATE_ERROR
		}

		/**
		 * The file layout, read and written in this order: MAGIC, VERSION, save time, id, name,
		 * current track, position, repeat mode, shuffle mode, track count, then four strings per
		 * track.
		 */
		private static final int MAGIC = 0x504c5354;
		private static final int VERSION = 1;

		public volatile FileState fileState = FileState.FILE_STATE_NEW;
		public long timeSaved;
		String id;
		String name;
		List<Track> tracks = new ArrayList<>();
		int currentTrack;
		long currentPosition;
		int repeatMode;
		int shuffleMode;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			id = playlist.id;
			name = playlist.name;
			// Shares the playlist's track list rather than copying it.
			tracks = playlist.tracks;
			currentTrack = playlist.currentTrack;
			currentPosition = playlist.currentPosition;
			repeatMode = playlist.repeatMode;
			shuffleMode = playlist.shuffleMode;
		}

		public boolean isCancelled() {
			return fileState == FileState.FILE_STATE_CANCELLED;
		}

		/**
		 * Reads the playlist from the app-private file; stops early when cancelled.
		 *
		 * @throws java.io.FileNotFoundException when there is no such file.
		 * @throws IOException when the file can't be read as a playlist.
		 */
		public void load(Context context, String filename) throws IOException {
			fileState = FileState.FILE_STATE_LOADING;
			DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
			try {
				// The check short-circuits: a wrong MAGIC throws without reading VERSION.
				if (in.readInt() != MAGIC || in.readInt() != VERSION) {
					throw new IOException("Not a playlist file: " + filename);
				}
				timeSaved = in.readLong();
				id = in.readUTF();
				name = in.readUTF();
				currentTrack = in.readInt();
				currentPosition = in.readLong();
				repeatMode = in.readInt();
				shuffleMode = in.readInt();
				int count = in.readInt();
				// Tracks are gathered in a local list and assigned only after the loop. A read
				// that throws therefore keeps the old tracks beside the new header fields, while a
				// cancel keeps the partial list.
				List<Track> loaded = new ArrayList<>();
				for (int i = 0; i < count && !isCancelled(); i++) {
					loaded.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				}
				tracks = loaded;
			} finally {
				in.close();
			}
			// A cancelled load keeps FILE_STATE_CANCELLED, and a load that throws leaves
			// FILE_STATE_LOADING.
			if (!isCancelled()) {
				fileState = FileState.FILE_STATE_LOADED;
			}
		}

		/** Writes the playlist, stamped with the time it is saved. */
		public void write(DataOutputStream out) throws IOException {
			// write leaves fileState alone and leaves the stream open and unflushed for the
			// caller. id, name and every track field must be non-null, since writeUTF throws on
			// null.
			timeSaved = System.currentTimeMillis();
			out.writeInt(MAGIC);
			out.writeInt(VERSION);
			out.writeLong(timeSaved);
			out.writeUTF(id);
			out.writeUTF(name);
			out.writeInt(currentTrack);
			out.writeLong(currentPosition);
			out.writeInt(repeatMode);
			out.writeInt(shuffleMode);
			out.writeInt(tracks.size());
			for (Track track : tracks) {
				out.writeUTF(track.fileName);
				out.writeUTF(track.title);
				out.writeUTF(track.description);
				out.writeUTF(track.trackType);
			}
		}
	}
}
