/*
 * Fills the c9d3 screen's dialog 2 from the item alone: title and description come from the item,
 * and every other info field is blanked.
 */
package com.miberen.howyoulikethat.newsong.bestsong.lagublackpink;

final class Audioplayer_1615906523_c9d3ec9cd9_TrackInfoLoadedRunnable implements Runnable {

	final AudioItem audioItem;
	
	Audioplayer_1615906523_c9d3ec9cd9_TrackInfoLoadedRunnable(
			Audioplayer_1615906523_c9d3ec9cd9 in, AudioItem audioItem) {
		this.owner = in;
		this.audioItem = audioItem;
	}

	final Audioplayer_1615906523_c9d3ec9cd9 owner;
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		// The request and the pending runnable are both cleared before any field is set.
		owner.stopTrackInfoRequest();
		owner.stopProgressUpdates();
    	owner.infoTitle = audioItem.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		// updateTrackInfoViews passes the description in the slot where the dfc0 screen passes the
		// path.
		owner.infoDescription = audioItem.description;
		owner.updateTrackInfoViews();
		owner.trackInfoShown = true;
		owner.showDialog(2);
	}
}
