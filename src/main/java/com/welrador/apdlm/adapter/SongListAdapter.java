/*
 * Fills the result list's rows from a song list and wires each row's button to that song's action.
 * For an open-web song it sets MainActivity.currentUrl and asks the activity to open its web view.
 * For a downloadable song it records the stream and redirect flag in the static fields, then
 * either downloads straight to the stored folder or asks the activity for the download dialog. The
 * statics keep the last chosen stream after the click handler returns.
 */
package com.welrador.apdlm.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.welrador.apdlm.model.Song;
import com.welrador.playback.MainActivity;
import com.welrador.playback.MediaUtils;
import com.welrador.playback.R;

import java.util.ArrayList;

/**
 * The result list: a row per song with its name, and the song's action: Download for a
 * downloadable song, Open for a web-only one.
 */
public class SongListAdapter extends BaseAdapter {
	/** The stream and redirect flag of the song whose download was asked for last. */
	public static String currentStreamUrl;
	public static boolean currentRedirect;

	private final MainActivity activity;
	public ArrayList<Song> songs;

	public SongListAdapter(MainActivity activity, ArrayList<Song> songs) {
		this.activity = activity;
		this.songs = songs;
	}

	@Override
	public int getCount() {
		return songs.size();
	}

	@Override
	public Object getItem(int position) {
		return songs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The list reuses rows, so every branch below sets the button's text, listener and
		// visibility again; otherwise a row hidden for one song would stay hidden for the next.
		View row = convertView != null ? convertView : activity.getLayoutInflater().inflate(R.layout.ddl_song_row, parent, false);
		final Song song = songs.get(position);
		((TextView) row.findViewById(R.id.ddl_tvRowName)).setText(song.getName());
		Button action = (Button) row.findViewById(R.id.ddl_btnRowAction);
		action.setVisibility(View.VISIBLE);
		// Open-web is checked first, so a song flagged both ways gets Open.
		if (song.isOpenWeb()) {
			action.setText(R.string.ddl_open);
			action.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MainActivity.currentUrl = song.getStream();
					activity.openWebView();
				}
			});
		} else if (song.isDownloadable()) {
			action.setText(R.string.ddl_download);
			action.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					currentStreamUrl = song.getStream();
					currentRedirect = song.isRedirect();
					String folder = MediaUtils.getDownloadFolder(activity);
					if (MediaUtils.isDontShowFileBrowser(activity)) {
						MediaUtils.downloadSong(activity, song.getName(), currentStreamUrl, folder, currentRedirect);
					} else {
						activity.showDownloadDialog(song.getName(), folder);
					}
				}
			});
		} else {
			action.setVisibility(View.GONE);
		}
		return row;
	}
}
