package com.miberen.howyoulikethat.newsong.bestsong.lagublackpink;

import android.app.Service;
import android.content.Intent;

/**
 * Track list and details, with the c9d3 PlaylistManager and its TrackLoadListener,
 * TrackInfoReadyCallback, TrackInfoLoadedRunnable and TrackInfoFailedRunnable. Dialog 2 shows the
 * genre where the others show the year, and the description where they show the path.
 */
public class Audioplayer_1615906523_c9d3ec9cd9 extends TrackListActivity {
	/**
	 * The path that failed to load with ERROR_NOT_FOUND or ERROR_UNREADABLE.
	 */
	String trackInfoError;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoDescription;
	boolean trackInfoShown;

	@Override
	String getManagerPrefix() {
		return Audioplayer_1615906523_c9d3ec9cd9_PlaylistManager.getPrefix();
	}

	@Override
	Class<? extends Service> getManagerClass() {
		return Audioplayer_1615906523_c9d3ec9cd9_PlaylistManager.class;
	}

	@Override
	Intent createLoadIntent() {
		return Audioplayer_1615906523_c9d3ec9cd9_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
	}

	@Override
	Playlist getPlaylist() {
		return Audioplayer_1615906523_c9d3ec9cd9_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audioplayer_1615906523_c9d3ec9cd9_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	ResourceLoader.LoadListener createLoadListener(AudioItem item) {
		return new Audioplayer_1615906523_c9d3ec9cd9_TrackLoadListener(this, item);
	}

	@Override
	Runnable createFailedRunnable() {
		return new Audioplayer_1615906523_c9d3ec9cd9_TrackInfoFailedRunnable(this);
	}

	void onTrackInfoLoaded(AudioItem item, TrackInfo trackInfo) {
		requestTrackDetails(trackInfo,
				new Audioplayer_1615906523_c9d3ec9cd9_TrackInfoReadyCallback(this, item),
				new Audioplayer_1615906523_c9d3ec9cd9_TrackInfoLoadedRunnable(this, item));
	}

	void stopTrackInfoRequest() {
		clearTrackInfoRequest();
	}

	/**
	 * Stops the pending fallback that would turn dialog 3's progress into dialog 2.
	 */
	void stopProgressUpdates() {
		removeTrackInfoDialogRunnable();
	}

	void updateTrackInfoViews() {
		showTrackDetails(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription);
	}
}
