package com.miberen.howyoulikethat.newsong.bestsong.lagublackpink;

import java.io.Serializable;

/**
 * One track of a playlist. The path names the track's audio file.
 */
public class AudioItem implements Serializable {
	private static final long serialVersionUID = 1L;

	final String path;
	final String title;
	final String description;
	final String type;

	AudioItem(String path, String title, String description, String type) {
		this.path = path;
		this.title = title;
		this.description = description;
		this.type = type;
	}
}
