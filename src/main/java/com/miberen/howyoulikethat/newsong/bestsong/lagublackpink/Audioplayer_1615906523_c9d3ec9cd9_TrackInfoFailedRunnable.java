/*
 * The c9d3 screen's failure path. It closes dialog 3 and shows a long toast, leaving the info
 * fields, the request and trackInfoShown as they were.
 */
package com.miberen.howyoulikethat.newsong.bestsong.lagublackpink;

import android.widget.Toast;

final class Audioplayer_1615906523_c9d3ec9cd9_TrackInfoFailedRunnable implements Runnable {
	
	Audioplayer_1615906523_c9d3ec9cd9_TrackInfoFailedRunnable(
			Audioplayer_1615906523_c9d3ec9cd9 in) {
		this.owner = in;
	}

	final Audioplayer_1615906523_c9d3ec9cd9 owner;
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
