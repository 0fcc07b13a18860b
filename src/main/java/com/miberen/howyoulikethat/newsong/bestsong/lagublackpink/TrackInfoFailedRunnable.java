/*
 * Handles a failed track-info fetch: it closes the loading-progress dialog and shows a long toast
 * saying the track info could not be obtained.
 */
package com.miberen.howyoulikethat.newsong.bestsong.lagublackpink;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audioplayer_1594728275_f321053a89 outer;
    
    TrackInfoFailedRunnable(Audioplayer_1594728275_f321053a89 outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        // dialog 3 shows the loading progress
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
