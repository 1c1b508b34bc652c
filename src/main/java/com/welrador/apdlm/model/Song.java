/*
 * Holds one search result; its flags pick the row's action in SongListAdapter: openWeb gives Open,
 * downloadable gives Download, and neither hides the button.
 */
package com.welrador.apdlm.model;

/**
 * One search result. The stream is the playable address, or the file's web page for a web-only
 * result (openWeb); redirect marks an address that leads to the file through HTTP redirects.
 */
public class Song {
	private final String name;
	private final String stream;
	private final boolean openWeb;
	private final boolean downloadable;
	private final boolean redirect;

	/**
	 * The stream may be null, because both search tasks read it with optString and a null default.
	 */
	public Song(String name, String stream, boolean openWeb, boolean downloadable, boolean redirect) {
		this.name = name;
		this.stream = stream;
		this.openWeb = openWeb;
		this.downloadable = downloadable;
		this.redirect = redirect;
	}

	public String getName() {
		return name;
	}

	public String getStream() {
		return stream;
	}

	public boolean isOpenWeb() {
		return openWeb;
	}

	public boolean isDownloadable() {
		return downloadable;
	}

	public boolean isRedirect() {
		return redirect;
	}
}
