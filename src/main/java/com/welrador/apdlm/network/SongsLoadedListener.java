/*
 * Callback through which a SearchTask hands back its songs, or null after any failure.
 */
package com.welrador.apdlm.network;

import com.welrador.apdlm.model.Song;

import java.util.List;

/**
 * Told on the main thread what a search found; null when the search failed.
 */
public interface SongsLoadedListener {
	void onSongsLoaded(List<Song> songs);
}
