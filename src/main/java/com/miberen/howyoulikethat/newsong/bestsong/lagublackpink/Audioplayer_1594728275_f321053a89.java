package com.miberen.howyoulikethat.newsong.bestsong.lagublackpink;

import android.app.Service;
import android.content.Intent;

/**
 * Track list and details, with the f321 PlaylistManager, TrackLoadListener, TrackInfoReadyCallback,
 * TrackInfoLoadedRunnable and TrackInfoFailedRunnable.
 */
public class Audioplayer_1594728275_f321053a89 extends TrackListActivity {
	/**
	 * The path that failed to load with ERROR_NOT_FOUND or ERROR_UNREADABLE.
	 */
	String trackInfoError;
	String detailTitle;
	String detailArtist;
	String detailAlbum;
	String detailYear;
	String detailComment;
	String detailPath;
	boolean detailsReady;

	@Override
	String getManagerPrefix() {
		return Audioplayer_1594728275_f321053a89_PlaylistManager.getPrefix();
	}

	@Override
	Class<? extends Service> getManagerClass() {
		return Audioplayer_1594728275_f321053a89_PlaylistManager.class;
	}

	@Override
	Intent createLoadIntent() {
		return Audioplayer_1594728275_f321053a89_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
	}

	@Override
	Playlist getPlaylist() {
		return Audioplayer_1594728275_f321053a89_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audioplayer_1594728275_f321053a89_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	ResourceLoader.LoadListener createLoadListener(AudioItem item) {
		return new TrackLoadListener(this, item);
	}

	@Override
	Runnable createFailedRunnable() {
		return new TrackInfoFailedRunnable(this);
	}

	static void applyTrackInfo(Audioplayer_1594728275_f321053a89 a, AudioItem item, TrackInfo trackInfo) {
		a.requestTrackDetails(trackInfo, new TrackInfoReadyCallback(a, item), new TrackInfoLoadedRunnable(a, item));
	}

	/**
	 * Ends the details request and its pending fallback, and blanks the detail fields.
	 */
	static void resetTrackFields(Audioplayer_1594728275_f321053a89 a) {
		a.clearTrackInfoRequest();
		a.removeTrackInfoDialogRunnable();
		a.detailTitle = "";
		a.detailArtist = "";
		a.detailAlbum = "";
		a.detailYear = "";
		a.detailComment = "";
		a.detailPath = "";
	}

	/**
	 * Makes dialog 2's layout ready, with the detail fields in it.
	 */
	static void prepareTrackDialog(Audioplayer_1594728275_f321053a89 a) {
		updateTrackViews(a);
	}

	static void updateTrackViews(Audioplayer_1594728275_f321053a89 a) {
		a.showTrackDetails(a.detailTitle, a.detailArtist, a.detailAlbum, a.detailYear, a.detailComment, a.detailPath);
	}
}
