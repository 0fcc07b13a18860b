package com.miberen.howyoulikethat.newsong.bestsong.lagublackpink;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track that a ResourceLoader found: its audio file, whose details can then be requested.
 */
final class TrackInfo {
	final String path;

	TrackInfo(String path) {
		this.path = path;
	}

	/**
	 * Reads the file's tags off the main thread. The callback gets them on the main thread, or
	 * null when there are none; onFailure runs instead when the file cannot be decoded. Cancelling
	 * the returned request answers neither.
	 */
	AsyncTask<?, ?, ?> requestDetails(final TrackInfoCallback callback, final Runnable onFailure) {
		return new AsyncTask<String, Void, TrackDetails>() {
			private boolean failed;

			@Override
			protected TrackDetails doInBackground(String... paths) {
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try {
					retriever.setDataSource(paths[0]);
					String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
					String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
					String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
					String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
					if (artist == null && album == null && year == null && genre == null) {
						return null;
					}
					return new TrackDetails(artist, album, year, genre);
				}
				catch (RuntimeException e) {
					failed = true;
					return null;
				}
				finally {
					try {
						retriever.release();
					}
					catch (IOException e) {
						// nothing more to free
					}
				}
			}

			@Override
			protected void onPostExecute(TrackDetails details) {
				if (failed) {
					onFailure.run();
				}
				else {
					callback.onTrackDetails(details);
				}
			}
		}.execute(path);
	}
}
