/*
 * Reads two screen facts from a Context's current resources: whether the orientation is landscape,
 * and the display width in pixels.
 */
package com.miberen.howyoulikethat.newsong.bestsong.lagublackpink;

import android.content.Context;
import android.content.res.Configuration;

final class ScreenUtils {
	private ScreenUtils() {
	}

	static boolean isLandscape(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * In pixels.
	 */
	static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
