package com.miberen.howyoulikethat.newsong.bestsong.lagublackpink;

/**
 * Passes track info on to the activity. For error codes -1 and -3 it records the art URL in
 * failedArtUrl; other codes leave it unchanged.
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
	public final void onError(String artUrl, int error) {
		if (error == -3 || error == -1) {
			outer.failedArtUrl = artUrl;
		}
	}
}
