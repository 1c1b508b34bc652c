/*
 * Turns the song service's answer into downloadable songs, sending the device's country along with
 * the query.
 */
package com.welrador.apdlm.network;

import android.content.Context;

import com.welrador.apdlm.model.Song;
import com.welrador.apdlm.util.CountryUtil;
import com.welrador.playback.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Searches the song service, which answers {"songs": [{"title", "url", "redirect"}]}: playable,
 * downloadable streams. A song it can't stream comes without a url.
 */
public class SongSearchTask extends SearchTask {

	public SongSearchTask(Context context, SongsLoadedListener listener, String query) {
		super(context, listener, query);
	}

	@Override
	List<Song> search() throws Exception {
		// CountryUtil.init must run first, or the field's initial value is sent as the country.
		JSONArray results = request(R.string.song_search_url, "&country=" + URLEncoder.encode(CountryUtil.country, "UTF-8")).getJSONArray("songs");
		List<Song> songs = new ArrayList<Song>();
		for (int i = 0; i < results.length(); i++) {
			JSONObject result = results.getJSONObject(i);
			// optBoolean gives false when redirect is absent; a result without url gets a null
			// stream but is still marked downloadable.
			songs.add(new Song(result.getString("title"), result.optString("url", null), false, true, result.optBoolean("redirect")));
		}
		return songs;
	}
}
