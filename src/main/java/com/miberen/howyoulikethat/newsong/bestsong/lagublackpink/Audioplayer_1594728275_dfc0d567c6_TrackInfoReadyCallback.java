/*
 * Receives a track's details for the dfc0 screen. showTrackInfoDlg creates one per item, and it
 * fills the outer activity's detail fields from the details and the item, then opens dialog 2.
 */
package com.miberen.howyoulikethat.newsong.bestsong.lagublackpink;

final class Audioplayer_1594728275_dfc0d567c6_TrackInfoReadyCallback
  implements TrackInfoCallback
{
  private final Audioplayer_1594728275_dfc0d567c6 outer;
  private final AudioItem audioItem;
  
  Audioplayer_1594728275_dfc0d567c6_TrackInfoReadyCallback(Audioplayer_1594728275_dfc0d567c6 outer, AudioItem audioItem) {
    this.outer = outer;
    this.audioItem = audioItem;
  }

  @Override
  public final void onTrackDetails(TrackDetails trackDetails) {
    // Dismisses dialog 3 and its pending runnable before showing dialog 2. Without details,
    // artist, album and year are blank. Title and path always come from the item.
    this.outer.removeDialog(3);
    this.outer.removeTrackInfoDialogRunnable();
    this.outer.detailTitle = this.audioItem.title;
    if (trackDetails != null) {
      this.outer.detailArtist = trackDetails.artist;
      this.outer.detailAlbum = trackDetails.album;
      // The comment is not taken from the details.
      this.outer.detailYear = trackDetails.year;
    }
    else {
      this.outer.detailArtist = "";
      this.outer.detailAlbum = "";
      this.outer.detailYear = "";
    }
    // Blanked whether or not details arrived.
    this.outer.detailComment = "";
    this.outer.detailPath = this.audioItem.path;
    this.outer.createTrackDetailsLayout();
    this.outer.showingTrackDetails = true;
    // The request is cleared only after the layout is built and the flag is set. The loaded
    // runnable clears it first instead.
    this.outer.clearTrackInfoRequest();
    this.outer.showDialog(2);
  }
}
