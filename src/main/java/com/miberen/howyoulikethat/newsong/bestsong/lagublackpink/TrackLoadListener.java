package com.miberen.howyoulikethat.newsong.bestsong.lagublackpink;

/**
 * Passes track info on to the activity. For ERROR_NOT_FOUND and ERROR_UNREADABLE it records the
 * path in trackInfoError; other codes leave it unchanged.
 */
final class TrackLoadListener implements ResourceLoader.LoadListener {
	final AudioItem item;
	final Audioplayer_1594728275_f321053a89 outer;
    
	TrackLoadListener(Audioplayer_1594728275_f321053a89 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(TrackInfo trackInfo) {
		Audioplayer_1594728275_f321053a89.applyTrackInfo(outer, item, trackInfo);
	}
	
	@Override
	public final void onError(String errorInfo, int error) {
		if (error == ResourceLoader.ERROR_UNREADABLE || error == ResourceLoader.ERROR_NOT_FOUND) {
			outer.trackInfoError = errorInfo;
		}
	}
}
