/*
 * Binds the folder chooser's FileEntry list to the platform's two-line list rows: the base
 * ArrayAdapter inflates or reuses a row and fills text1, then getView writes the entry's name into
 * text1 and its subtitle into text2.
 */
package com.welrador.apdlm.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welrador.apdlm.model.FileEntry;

import java.util.List;

/**
 * The folder chooser's rows: the entry's name above its subtitle.
 */
public class FileListAdapter extends ArrayAdapter<FileEntry> {

	public FileListAdapter(Context context, List<FileEntry> entries) {
		super(context, android.R.layout.simple_list_item_2, android.R.id.text1, entries);
	}

	public FileEntry getEntry(int position) {
		return getItem(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base call writes each entry's toString into text1; both lines below overwrite it, so
		// a reused row shows only this entry's text.
		View row = super.getView(position, convertView, parent);
		((TextView) row.findViewById(android.R.id.text1)).setText(getItem(position).getName());
		((TextView) row.findViewById(android.R.id.text2)).setText(getItem(position).getSubtitle());
		return row;
	}
}
