package com.miberen.howyoulikethat.newsong.bestsong.lagublackpink;

/**
 * The audio side of the app: the PlaylistManagers hand it each playlist they load or expand, and
 * it keeps the latest one as the playlist to play from.
 */
final class AudioService {
	static volatile Playlist playlist;

	private AudioService() {
	}

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
