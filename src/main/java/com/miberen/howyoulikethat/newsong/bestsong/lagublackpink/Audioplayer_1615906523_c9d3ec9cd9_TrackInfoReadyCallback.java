/*
 * Receives a track's details for the c9d3 screen and opens dialog 2. Title and description come
 * from the item, and the genre fills the slot the other screens give to the year.
 */
package com.miberen.howyoulikethat.newsong.bestsong.lagublackpink;

final class Audioplayer_1615906523_c9d3ec9cd9_TrackInfoReadyCallback implements TrackInfoCallback {

	final AudioItem audioItem;
	
	Audioplayer_1615906523_c9d3ec9cd9_TrackInfoReadyCallback(
			Audioplayer_1615906523_c9d3ec9cd9 in, AudioItem audioItem) {
		this.owner = in;
		this.audioItem = audioItem;
	}

	final Audioplayer_1615906523_c9d3ec9cd9 owner;
	
	@Override
	public final void onTrackDetails(TrackDetails trackDetails) {
		owner.removeDialog(3);
		// The request is cleared before the fields are set, but the pending runnable is stopped
		// only after the views are refreshed.
		owner.stopTrackInfoRequest();
    	owner.infoTitle = audioItem.title;
    	if (trackDetails != null) {
			owner.infoArtist = trackDetails.artist;
    		owner.infoAlbum = trackDetails.album;
    		owner.infoGenre = trackDetails.genre;
    	} else {
    		owner.infoArtist = "";
    		owner.infoAlbum = "";
    		// Without details these fields are blanked, so values from an earlier track do not
    		// stay in dialog 2.
    		owner.infoGenre = "";
    	}
		owner.infoComment = "";
		owner.infoDescription = audioItem.description;
		// The views are refreshed before dialog 2 opens, and progress updates stop while it is
		// shown.
		owner.updateTrackInfoViews();
		owner.trackInfoShown = true;
		owner.stopProgressUpdates();
		owner.showDialog(2);
	}
}
