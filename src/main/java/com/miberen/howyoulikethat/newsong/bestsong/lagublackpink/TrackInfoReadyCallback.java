/*
 * Receives TrackDetails and fills the activity's detail fields. The title and path come from the
 * item, and artist, album and year come from the details. It then opens the details dialog.
 */
package com.miberen.howyoulikethat.newsong.bestsong.lagublackpink;

final class TrackInfoReadyCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audioplayer_1594728275_f321053a89 outer;
    
    TrackInfoReadyCallback(Audioplayer_1594728275_f321053a89 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onTrackDetails(TrackDetails details) {
        // dialog 3 shows the loading progress, dialog 2 the track details
        outer.removeDialog(3);
        Audioplayer_1594728275_f321053a89.resetTrackFields(outer);
        outer.detailTitle = item.title;
        // A null details still opens the dialog, with artist, album and year set to empty strings.
        if (details != null) {
            outer.detailArtist = details.artist;
            outer.detailAlbum = details.album;
            outer.detailYear = details.year;
        } else {
            outer.detailArtist = "";
            outer.detailAlbum = "";
            outer.detailYear = "";
        }
        outer.detailComment = "";
        outer.detailPath = item.path;
        Audioplayer_1594728275_f321053a89.updateTrackViews(outer);
        outer.detailsReady = true;
        // Here prepareTrackDialog runs after the views are updated and detailsReady is set, unlike
        // TrackInfoLoadedRunnable, which calls it first.
        Audioplayer_1594728275_f321053a89.prepareTrackDialog(outer);
        outer.showDialog(2);
    }
}
