/*
 * Turns the file-sharing service's JSON answer into web-only songs; the query is the only
 * parameter sent.
 */
package com.welrador.apdlm.network;

import android.content.Context;

import com.welrador.apdlm.model.Song;
import com.welrador.playback.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the file-sharing service, which answers {"files": [{"name", "page"}]}: web-only
 * results, whose stream is the file's web page.
 */
public class FourSharedSearchTask extends SearchTask {

	public FourSharedSearchTask(Context context, SongsLoadedListener listener, String query) {
		super(context, listener, query);
	}

	@Override
	List<Song> search() throws Exception {
		JSONArray files = request(R.string.four_shared_search_url, "").getJSONArray("files");
		List<Song> songs = new ArrayList<Song>();
		for (int i = 0; i < files.length(); i++) {
			JSONObject file = files.getJSONObject(i);
			// A missing page gives a null stream, while a missing name throws and fails the whole
			// search. Each song is openWeb, not downloadable and not redirected, so its row offers
			// Open.
			songs.add(new Song(file.getString("name"), file.optString("page", null), true, false, false));
		}
		return songs;
	}
}
