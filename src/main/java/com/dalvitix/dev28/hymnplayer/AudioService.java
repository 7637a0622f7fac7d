/*
 * Holds the latest playlist in a static volatile field that either callback replaces, so every
 * thread sees the newest one.
 */
package com.dalvitix.dev28.hymnplayer;

/*
 * Player stand-in: no audio player exists in this app. AudioService only keeps the playlist that
 * the playlist manager hands it as the one to play.
 */
public class AudioService {
	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist playlist) {
		AudioService.playlist = playlist;
	}

	static void onPlaylistExpanded(Playlist playlist) {
		AudioService.playlist = playlist;
	}
}
