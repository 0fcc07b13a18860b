package com.miberen.howyoulikethat.newsong.bestsong.lagublackpink;

final class Audioplayer_1615906523_c9d3ec9cd9_TrackLoadListener implements ResourceLoader.LoadListener {
	
	final AudioItem audioItem;
	
	Audioplayer_1615906523_c9d3ec9cd9_TrackLoadListener(
			Audioplayer_1615906523_c9d3ec9cd9 in, AudioItem audioItem) {
		this.owner = in;
		this.audioItem = audioItem;
	}

	final Audioplayer_1615906523_c9d3ec9cd9 owner;
	
	@Override
	public final void onError(String error, int code) {
		// Only ERROR_UNREADABLE and ERROR_NOT_FOUND record the message on the owner. Any other code
		// is dropped here.
		if (code == ResourceLoader.ERROR_UNREADABLE || code == ResourceLoader.ERROR_NOT_FOUND) {
			owner.trackInfoError = error;
		}
	}

	@Override
	public final void onLoaded(TrackInfo trackInfo) {
		owner.onTrackInfoLoaded(audioItem, trackInfo);
	}
}
