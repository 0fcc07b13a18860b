package com.miberen.howyoulikethat.newsong.bestsong.lagublackpink;

/**
 * The tags read from a track's audio file.
 */
final class TrackDetails {
	final String artist;
	final String album;
	final String year;
	final String genre;

	TrackDetails(String artist, String album, String year, String genre) {
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.genre = genre;
	}
}
