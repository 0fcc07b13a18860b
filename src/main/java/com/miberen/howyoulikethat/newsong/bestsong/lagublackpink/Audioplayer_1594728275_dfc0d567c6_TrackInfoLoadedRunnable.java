/*
 * Swaps dialog 3 for dialog 2 on the outer object and drops its pending track-info request. It
 * fills the details from the audio item, where only the title and path are known.
 */
package com.miberen.howyoulikethat.newsong.bestsong.lagublackpink;

final class Audioplayer_1594728275_dfc0d567c6_TrackInfoLoadedRunnable
  implements Runnable
{
  private final Audioplayer_1594728275_dfc0d567c6 outer;
  private final AudioItem audioItem;
  
  Audioplayer_1594728275_dfc0d567c6_TrackInfoLoadedRunnable(Audioplayer_1594728275_dfc0d567c6 outer, AudioItem audioItem) {
    this.outer = outer;
    this.audioItem = audioItem;
  }

  @Override
  public final void run() {
    this.outer.removeDialog(3);
    this.outer.removeTrackInfoDialogRunnable();
    this.outer.clearTrackInfoRequest();
    this.outer.detailTitle = this.audioItem.title;
    // The other fields are blanked so values from a track shown earlier do not carry over.
    this.outer.detailArtist = "";
    this.outer.detailAlbum = "";
    this.outer.detailYear = "";
    this.outer.detailComment = "";
    this.outer.detailPath = this.audioItem.path;
    // The layout is built after the fields are set and before dialog 2 is shown.
    this.outer.createTrackDetailsLayout();
    this.outer.showingTrackDetails = true;
    this.outer.showDialog(2);
  }
}
