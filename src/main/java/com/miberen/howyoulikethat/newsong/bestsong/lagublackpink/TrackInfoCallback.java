package com.miberen.howyoulikethat.newsong.bestsong.lagublackpink;

/**
 * Answers a details request of a TrackInfo on the main thread; details is null when the track has
 * no tags.
 */
interface TrackInfoCallback {
	void onTrackDetails(TrackDetails details);
}
