/*
 * Base of the search tasks. A subclass implements search, which calls request to GET the service
 * and parse its JSON. doInBackground runs search on the background thread and turns any exception
 * into a logged null. onPostExecute then passes the result to the listener on the main thread.
 * Both are final, so a subclass supplies only search.
 */
package com.welrador.apdlm.network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.welrador.apdlm.model.Song;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Asks one search service for the query off the main thread and hands the songs it found, or
 * null when the search failed, to the listener on the main thread.
 */
abstract class SearchTask extends AsyncTask<Void, Void, List<Song>> {
	private final Context context;
	private final SongsLoadedListener listener;
	private final String query;

	SearchTask(Context context, SongsLoadedListener listener, String query) {
		this.context = context;
		this.listener = listener;
		this.query = query;
	}

	/** Requests the service and turns its answer into songs. */
	abstract List<Song> search() throws Exception;

	@Override
	protected final List<Song> doInBackground(Void... params) {
		try {
			return search();
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), e.toString());
			return null;
		}
	}

	@Override
	protected final void onPostExecute(List<Song> songs) {
		listener.onSongsLoaded(songs);
	}

	/** GETs the service at the address of the string resource with the query and reads its JSON answer. */
	final JSONObject request(int addressId, String parameters) throws Exception {
		// The query is URL-encoded as q and parameters is appended raw, so it must begin with "&";
		// "blue sky" becomes ?q=blue+sky.
		URL url = new URL(context.getString(addressId) + "?q=" + URLEncoder.encode(query, "UTF-8") + parameters);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(20000);
		try {
			// Any status other than 200, redirects included, fails the search, and doInBackground
			// turns the failure into null.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(url + " answered " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// The whole body is buffered before parsing; a body that is not a JSON object throws.
			for (int n; (n = in.read(buffer)) != -1;) {
				answer.write(buffer, 0, n);
			}
			return new JSONObject(answer.toString("UTF-8"));
		} finally {
			// Runs on success and on failure, so no connection stays open.
			connection.disconnect();
		}
	}
}
