/*
 * A track-list screen on TrackListActivity that points the base class at the dfc0 PlaylistManager
 * for loading and storing the playlist. A loaded track goes through the load listener to
 * showTrackInfoDlg. There, the ready callback or the loaded runnable fills the detail fields, and
 * createTrackDetailsLayout passes them to showTrackDetails for dialog 2.
 */
package com.miberen.howyoulikethat.newsong.bestsong.lagublackpink;

import android.app.Service;
import android.content.Intent;

/**
 * Track list and details, with the dfc0 PlaylistManager and its TrackLoadListener,
 * TrackInfoReadyCallback, TrackInfoLoadedRunnable and TrackInfoFailedRunnable.
 */
public class Audioplayer_1594728275_dfc0d567c6 extends TrackListActivity {
	/**
	 * The path that failed to load with ERROR_NOT_FOUND or ERROR_UNREADABLE.
	 */
	String trackInfoError;
	/**
	 * The ready callback or the loaded runnable writes these fields just before
	 * createTrackDetailsLayout reads them.
	 */
	String detailTitle;
	String detailArtist;
	String detailAlbum;
	String detailYear;
	String detailComment;
	String detailPath;
	/**
	 * Set true by both the callback and the loaded runnable just before dialog 2 is shown.
	 */
	boolean showingTrackDetails;

	@Override
	String getManagerPrefix() {
		return Audioplayer_1594728275_dfc0d567c6_PlaylistManager.getActionPrefix();
	}

	@Override
	Class<? extends Service> getManagerClass() {
		return Audioplayer_1594728275_dfc0d567c6_PlaylistManager.class;
	}

	@Override
	Intent createLoadIntent() {
		return Audioplayer_1594728275_dfc0d567c6_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
	}

	@Override
	Playlist getPlaylist() {
		return Audioplayer_1594728275_dfc0d567c6_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audioplayer_1594728275_dfc0d567c6_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	ResourceLoader.LoadListener createLoadListener(AudioItem item) {
		return new Audioplayer_1594728275_dfc0d567c6_TrackLoadListener(this, item);
	}

	@Override
	Runnable createFailedRunnable() {
		return new Audioplayer_1594728275_dfc0d567c6_TrackInfoFailedRunnable(this);
	}

	void showTrackInfoDlg(AudioItem item, TrackInfo trackInfo) {
		// Both objects fill the same fields and open dialog 2. The callback takes artist, album
		// and year from the details, while the runnable leaves them blank.
		requestTrackDetails(trackInfo,
				new Audioplayer_1594728275_dfc0d567c6_TrackInfoReadyCallback(this, item),
				new Audioplayer_1594728275_dfc0d567c6_TrackInfoLoadedRunnable(this, item));
	}

	void createTrackDetailsLayout() {
		// The fields must already be set, or the values from an earlier track are shown.
		showTrackDetails(detailTitle, detailArtist, detailAlbum, detailYear, detailComment, detailPath);
	}
}
