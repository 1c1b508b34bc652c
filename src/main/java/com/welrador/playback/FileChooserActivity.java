/*
 * Lets the user browse folders and return one as the "DirSelected" result extra. onCreate resolves
 * the start folder from the "StartDir" extra or from the stored download folder, seeds a stack of
 * visited paths with it and lists it. listDirectory rebuilds the list and its click listener on
 * each call, and tapping a folder or the parent entry pushes that path. The top of the stack is
 * always the folder on screen, so the submit button returns it and Back pops it.
 */
package com.welrador.playback;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.welrador.apdlm.adapter.FileListAdapter;
import com.welrador.apdlm.model.FileEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

public class FileChooserActivity extends Activity {
	 
    private FileListAdapter adapter;
    private ListView listView;
 
    private File currentDir;
    private String startDir;
    /**
     * Paths in visiting order; it never becomes empty because Back pops only while more than one
     * entry remains.
     */
    private Stack<String> dirStack;
    private String placeholder = "";



	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ddl_file_choose);
        listView = (ListView) findViewById(R.id.fileChooserView);
        startDir = getIntent().getStringExtra("StartDir");
        if(startDir==null) {
        	startDir = MediaUtils.getDownloadFolder(FileChooserActivity.this);
        	// A stored folder may be relative to external storage: "Music" becomes the external
        	// storage path plus "/Music", while a path already under it is kept as is.
        	if(!startDir.startsWith(Environment.getExternalStorageDirectory().toString())) {
        		startDir = Environment.getExternalStorageDirectory().toString() + "/" + startDir;
        	}
        }else if(startDir.endsWith("/")) {
        	// Trimming makes "/sdcard/Music/" and "/sdcard/Music" give the same stack entry and
        	// title.
        	startDir = startDir.substring(0, startDir.length()-1);
        }
        dirStack = new Stack<String>();
        dirStack.push(startDir);
        currentDir = new File(startDir);
        listDirectory(currentDir);
        
        Button btnSubmit = (Button)findViewById(R.id.fileChooserSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String selectedDir = dirStack.peek();
				Toast.makeText(FileChooserActivity.this, "Selected: "+selectedDir, Toast.LENGTH_SHORT).show();
				Intent i = new Intent();
				i.putExtra("DirSelected", selectedDir);
				setResult(RESULT_OK, i);
				finish();
			}
		});
    }
 
    /**
     * Shows only the subfolders of dir, sorted by FileEntry's natural ordering, with a ".." entry
     * put at index 0 after sorting. Each call replaces the adapter field, which the new click
     * listener reads.
     */
    private void listDirectory(File dir) {
        File[] dirs = dir.listFiles();
        String dirPath = dir.getAbsolutePath();
        setTitle("Current Dir: " + dirPath);
        List<FileEntry> dirList = new ArrayList<FileEntry>();
 
		try {
			// listFiles returns null for a folder it cannot read; the loop then throws, and the
			// empty catch leaves only the parent entry.
			for (File file : dirs) {
				if (file.isDirectory()) {
					dirList.add(new FileEntry(file.getName()+"/", "Folder", file.getAbsolutePath()));
				}
			}
		} catch (Exception e) {
		}
		Collections.sort(dirList);
        // At the root getParent returns null, so this entry's path is null and the click handler
        // ignores it.
        dirList.add(0, new FileEntry("..", "Parent Directory", dir.getParent()));
        adapter = new FileListAdapter(this, dirList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int index = parent.getPositionForView(view);
				FileEntry entry = adapter.getEntry(index);
                // Rows are told apart by their subtitle text, matched without case, so these
                // strings must match the subtitles set above.
                if (entry.getSubtitle().equalsIgnoreCase("folder") || entry.getSubtitle().equalsIgnoreCase("parent directory")) {
                   if (entry.getPath() != null) {
					currentDir = new File(entry.getPath());
					listDirectory(currentDir);
					dirStack.push(entry.getPath());
                   }
                }
             }
        });
    }
 
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Each Back pops the folder shown and lists the one opened before it. From the start
            // folder, the activity finishes with no "DirSelected" extra, and MainActivity then
            // falls back to the stored download folder.
            if (dirStack.size() > 1) {
                dirStack.pop();
                currentDir = new File(dirStack.peek());
                listDirectory(currentDir);
            } else {
            	setResult(RESULT_OK, new Intent());
				finish();
			}
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
