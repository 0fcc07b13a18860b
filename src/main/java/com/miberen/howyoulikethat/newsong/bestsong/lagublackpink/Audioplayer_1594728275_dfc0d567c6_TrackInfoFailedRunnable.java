/*
 * The dfc0 screen's failure path, made by createFailedRunnable. Unlike the loaded runnable, it
 * leaves the detail fields, the pending request and showingTrackDetails untouched.
 */
package com.miberen.howyoulikethat.newsong.bestsong.lagublackpink;

import android.widget.Toast;

final class Audioplayer_1594728275_dfc0d567c6_TrackInfoFailedRunnable
  implements Runnable
{
  private final Audioplayer_1594728275_dfc0d567c6 outer;
  
  Audioplayer_1594728275_dfc0d567c6_TrackInfoFailedRunnable(Audioplayer_1594728275_dfc0d567c6 outer) {
    this.outer = outer;
  }

  @Override
  public final void run() {
    // Dismisses dialog 3 and reports the failure in a long toast.
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
