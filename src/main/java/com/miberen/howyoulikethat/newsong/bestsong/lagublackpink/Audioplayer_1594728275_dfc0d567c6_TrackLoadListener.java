/*
 * Takes the load result for one playlist item on the dfc0 screen. A loaded TrackInfo goes with the
 * same item to showTrackInfoDlg, which starts the details request.
 */
package com.miberen.howyoulikethat.newsong.bestsong.lagublackpink;

final class Audioplayer_1594728275_dfc0d567c6_TrackLoadListener
  implements ResourceLoader.LoadListener
{
  private final Audioplayer_1594728275_dfc0d567c6 outer;
  private final AudioItem audioItem;
  
  Audioplayer_1594728275_dfc0d567c6_TrackLoadListener(Audioplayer_1594728275_dfc0d567c6 outer, AudioItem audioItem)
  {
    this.outer = outer;
    this.audioItem = audioItem;
  }

  @Override
  public final void onLoaded(TrackInfo trackInfo) {
    this.outer.showTrackInfoDlg(this.audioItem, trackInfo);
  }

  @Override
  public final void onError(String errorInfo, int errorCode) {
    // Only ERROR_UNREADABLE and ERROR_NOT_FOUND store the message in trackInfoError. All other
    // codes are ignored.
    if ((errorCode == ResourceLoader.ERROR_UNREADABLE) || (errorCode == ResourceLoader.ERROR_NOT_FOUND)) {
      // A later error of either kind overwrites the stored message, and nothing in this listener
      // clears it.
      this.outer.trackInfoError = errorInfo;
    }
  }
}
