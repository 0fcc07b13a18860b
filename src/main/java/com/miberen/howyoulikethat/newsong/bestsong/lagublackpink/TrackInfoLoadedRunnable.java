/*
 * Fills the activity's detail fields from the item's title and path only, with artist, album, year
 * and comment left empty, and then opens the details dialog.
 */
package com.miberen.howyoulikethat.newsong.bestsong.lagublackpink;

final class TrackInfoLoadedRunnable implements Runnable {
    final AudioItem item;
    final Audioplayer_1594728275_f321053a89 outer;
    
    TrackInfoLoadedRunnable(Audioplayer_1594728275_f321053a89 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // dialog 3 shows the loading progress, dialog 2 the track details
        outer.removeDialog(3);
        Audioplayer_1594728275_f321053a89.resetTrackFields(outer);
        // prepareTrackDialog runs here before the fields are assigned, and updateTrackViews copies
        // them into the views afterwards.
        Audioplayer_1594728275_f321053a89.prepareTrackDialog(outer);
        outer.detailTitle = item.title;
        outer.detailArtist = "";
        outer.detailAlbum = "";
        outer.detailYear = "";
        outer.detailComment = "";
        outer.detailPath = item.path;
        Audioplayer_1594728275_f321053a89.updateTrackViews(outer);
        // Set only once the fields and views are updated, just before the dialog opens.
        outer.detailsReady = true;
        outer.showDialog(2);
    }
}
