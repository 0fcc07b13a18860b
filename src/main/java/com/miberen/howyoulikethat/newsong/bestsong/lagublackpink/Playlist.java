/*
 * Serializable playlist made of an id, a title, a track list and metadata fields. PlaylistLoader
 * stores it in a private app file as a long write time followed by the object. It reads the file
 * back in two calls: open reads the time, then read reads the playlist and closes the stream.
 * PlaylistExpander fills its inherited track list from parallel arrays, and build copies the
 * result into a plain Playlist. Both helpers keep a volatile state that is checked between steps,
 * so a CANCELLED state set from another thread stops the work at the next check.
 */
package com.miberen.howyoulikethat.newsong.bestsong.lagublackpink;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A titled list of tracks. PlaylistLoader keeps it in a private file, PlaylistExpander builds one
 * from string arrays.
 */
public class Playlist implements Serializable {
	/**
	 * Kept at 1 so saved files stay readable; any other value makes readObject throw
	 * InvalidClassException, which read turns into ERROR and rethrows.
	 */
	private static final long serialVersionUID = 1L;

	String id;
	String title;
	List<AudioItem> tracks = new ArrayList<>();
	String description;
	String author;
	long dateCreated;
	long dateModified;
	String artist;
	String album;
	String artworkUrl;
	String genre;
	String copyright;
	String artwork;
	int maxDownloadAttempts;
	int maxPlaylistSize;
	int maxQueuedResources;
	int maxConsecutivePlayedTracksFromSameArtist;

	Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	/**
	 * Used by build: the tracks go into this object's own new list, so later additions to the
	 * source leave the copy unchanged, though the AudioItem objects are shared.
	 */
	private Playlist(Playlist source) {
		this(source.id, source.title);
		tracks.addAll(source.tracks);
		description = source.description;
		author = source.author;
		dateCreated = source.dateCreated;
		dateModified = source.dateModified;
		artist = source.artist;
		album = source.album;
		artworkUrl = source.artworkUrl;
		genre = source.genre;
		copyright = source.copyright;
		artwork = source.artwork;
		maxDownloadAttempts = source.maxDownloadAttempts;
		maxPlaylistSize = source.maxPlaylistSize;
		maxQueuedResources = source.maxQueuedResources;
		maxConsecutivePlayedTracksFromSameArtist = source.maxConsecutivePlayedTracksFromSameArtist;
	}

	/**
	 * Reads or writes a Playlist in a private file: the time it was written, then the playlist.
	 * open() reads the time into timestamp so the caller can judge its age before read().
	 */
	static class PlaylistLoader {
		enum LoaderState { PENDING, RUNNING, DONE, ERROR, CANCELLED }

		/**
		 * Set to CANCELLED from another thread to stop the loader.
		 */
		volatile LoaderState state = LoaderState.PENDING;
		long timestamp;
		/**
		 * Null after the no-argument constructor; write then stores a null object, which read
		 * returns as null.
		 */
		private final Playlist playlist;
		private ObjectInputStream in;

		PlaylistLoader() {
			this(null);
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * A cancelled loader returns without opening, which leaves in null so read returns null. A
		 * missing file makes openFileInput throw; the state becomes ERROR unless cancelled, and
		 * the exception is rethrown.
		 */
		void open(Context context, String filename) throws IOException {
			if (isCancelled()) {
				return;
			}
			state = LoaderState.RUNNING;
			try {
				in = new ObjectInputStream(new BufferedInputStream(context.openFileInput(filename)));
				timestamp = in.readLong();
			}
			catch (IOException e) {
				fail();
				throw e;
			}
		}

		Playlist read(Context context) throws IOException {
			try {
				// Null when open was not called, failed or was cancelled; the finally block still
				// closes the stream, so each read needs a fresh open.
				if (in == null || isCancelled()) {
					return null;
				}
				Playlist read = (Playlist) in.readObject();
				if (!isCancelled()) {
					state = LoaderState.DONE;
				}
				return read;
			}
			catch (ClassNotFoundException | ClassCastException e) {
				// A file holding another type, or a class that cannot be found, comes out as an
				// IOException, so callers catch one type.
				fail();
				throw new IOException(e);
			}
			catch (IOException e) {
				fail();
				throw e;
			}
			finally {
				if (in != null) {
					in.close();
					in = null;
				}
			}
		}

		void write(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(
					context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
				// The time goes first so open can read it without deserializing the playlist; read
				// expects this order.
				out.writeLong(System.currentTimeMillis());
				out.writeObject(playlist);
			}
			catch (IOException e) {
				state = LoaderState.ERROR;
				throw e;
			}
			state = LoaderState.DONE;
		}

		/**
		 * CANCELLED wins over ERROR, so a loader cancelled mid-read still reports that it was
		 * cancelled.
		 */
		private void fail() throws IOException {
			if (!isCancelled()) {
				state = LoaderState.ERROR;
			}
			if (in != null) {
				in.close();
				in = null;
			}
		}

		boolean isPending() {
			return state == LoaderState.PENDING;
		}

		boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		boolean hasError() {
			return state == LoaderState.ERROR;
		}
	}

	/**
	 * Builds a new Playlist with the given id and title, the fields set on it, and one track per
	 * index of the arrays passed to addTracks.
	 */
	static class PlaylistExpander extends Playlist {
		private enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

		private volatile ExpanderState state = ExpanderState.PENDING;

		PlaylistExpander(String id, String title) {
			super(id, title);
		}

		/**
		 * All four arrays are indexed up to files.length. With three files and two titles, two
		 * tracks are added and index 2 throws ArrayIndexOutOfBoundsException; extra entries in the
		 * other arrays are ignored. A cancel stops the loop at the next index and keeps the tracks
		 * already added.
		 */
		PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if (!isCancelled()) {
				state = ExpanderState.RUNNING;
			}
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			return this;
		}

		/**
		 * Returns a copy even after a cancel, holding whatever tracks were added.
		 */
		Playlist build() {
			if (!isCancelled()) {
				state = ExpanderState.DONE;
			}
			return new Playlist(this);
		}

		void cancel() {
			state = ExpanderState.CANCELLED;
		}

		boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}

		boolean isPending() {
			return state == ExpanderState.PENDING;
		}

		boolean isRunning() {
			return state == ExpanderState.RUNNING;
		}
	}
}
