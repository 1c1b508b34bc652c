/*
 * Holds a folder chooser row's name, subtitle and target path; none of them changes after
 * construction.
 */
package com.welrador.apdlm.model;

/**
 * A row of the folder chooser, with the path the row opens. Entries sort by name.
 */
public class FileEntry implements Comparable<FileEntry> {
	private final String name;
	private final String subtitle;
	private final String path;

	public FileEntry(String name, String subtitle, String path) {
		this.name = name;
		this.subtitle = subtitle;
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getPath() {
		return path;
	}

	@Override
	public int compareTo(FileEntry other) {
		// Case is ignored, so "apple/" sorts before "Zebra/", the reverse of a case-sensitive
		// compare.
		return name.compareToIgnoreCase(other.name);
	}
}
