package com.miberen.howyoulikethat.newsong.bestsong.lagublackpink;

import android.content.Context;

import java.io.File;

/**
 * Finds the audio file that a track's path names: an absolute path, or one relative to the app's
 * files directory. The listener is answered before load returns.
 */
final class ResourceLoader {
	static final int ERROR_NOT_FOUND = -1;
	static final int ERROR_NO_PATH = -2;
	static final int ERROR_UNREADABLE = -3;

	interface LoadListener {
		void onLoaded(TrackInfo trackInfo);

		/**
		 * @param resource the path that could not be loaded
		 */
		void onError(String resource, int code);
	}

	private final Context context;

	ResourceLoader(Context context) {
		this.context = context;
	}

	/**
	 * Returns false when the track could not be loaded.
	 */
	boolean load(String path, LoadListener listener) {
		if (path == null || path.isEmpty()) {
			listener.onError(path, ERROR_NO_PATH);
			return false;
		}
		File file = new File(path);
		if (!file.isAbsolute()) {
			file = new File(context.getFilesDir(), path);
		}
		if (!file.exists()) {
			listener.onError(file.getPath(), ERROR_NOT_FOUND);
			return false;
		}
		if (!file.isFile() || !file.canRead()) {
			listener.onError(file.getPath(), ERROR_UNREADABLE);
			return false;
		}
		listener.onLoaded(new TrackInfo(file.getPath()));
		return true;
	}
}
