/*
 * Searches for songs, lists them, plays a tapped song through MediaPanel and runs the save dialog
 * for downloads. A submitted query starts FourSharedSearchTask and SongSearchTask with this
 * activity as their SongsLoadedListener, and onSongsLoaded refills the list behind a progress
 * dialog. Much of the state is static so it outlives a recreated activity: the song list, the
 * shared MediaPlayer, the last query and the name waiting in the save dialog. The save dialog
 * hands off to FileChooserActivity with request code 1, and onActivityResult reopens the dialog
 * with the chosen folder.
 */
package com.welrador.playback;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.appnext.appnextsdk.Appnext;
import com.welrador.apdlm.adapter.SongListAdapter;
import com.welrador.apdlm.analytics.Tracker;
import com.welrador.apdlm.model.Song;
import com.welrador.apdlm.network.FourSharedSearchTask;
import com.welrador.apdlm.network.SongSearchTask;
import com.welrador.apdlm.network.SongsLoadedListener;
import com.welrador.apdlm.util.CountryUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainActivity extends SherlockFragmentActivity implements SongsLoadedListener {
	
	/**
	 * Only mode 0 runs a search; with any other value a submitted query does nothing.
	 */
	public static int searchMode = 0;
	public static String currentUrl = "";
	ListView songListView;
	
	TextView noSongsView;
	public MediaPanel songPlayer;
	public static MediaPlayer mediaPlayer;
	/**
	 * Holds the songs last loaded; item clicks index into it by position, so it must match the
	 * adapter's rows.
	 */
	public static ArrayList songList;
	/**
	 * Static so onActivityResult can reopen the save dialog with the same name after the folder
	 * chooser returns.
	 */
	private static String pendingName;
	private AlertDialog dialog;
	public static Appnext bubbleAd;
	ActionBar actionBar;
	
	private Menu optionsMenu;
	public int selectedIndex = 0;
	private SearchView searchView;
	private  static String lastQuery;
	Appnext bannerAd;
	/**
	 * Runs on the main thread; the delayed post in onCreate sends it one empty message to show the
	 * bubble ad. Returning false lets the Handler's own handleMessage run as well.
	 */
	public Handler bubbleHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			bubbleAd.showBubble();
			return false;
		}
	});
	
	public ProgressDialog progressDialog;
	/**
	 * Time of the last accepted search in milliseconds, used to drop submits less than a second
	 * apart.
	 */
	long  lastSearchTime = 0;
	Tracker tracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ddl_main);
		CountryUtil.init(this);
		actionBar = getSupportActionBar();
		songListView = (ListView) findViewById(R.id.ddl_lvList);
		noSongsView = (TextView) findViewById(R.id.ddl_tvNoSongs);
		
		// A list kept from an earlier instance is reused so the results survive recreation; the
		// adapter then shares that same list object.
		ArrayList songs = (MainActivity.songList == null) ? (new ArrayList()) : MainActivity.songList; 
		SongListAdapter adapter = new SongListAdapter(MainActivity.this, songs);
		songListView.setAdapter(adapter);
		songListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int pos, long id) {
				Song song = (Song) songList.get(pos);
				if(!song.isOpenWeb()) {
					// The previous shared player is released and cleared before playTrack starts
					// the tapped song.
					songPlayer.pause();
					if (mediaPlayer != null) {
						mediaPlayer.release();
						mediaPlayer = null;
					}
					String name = song.getName();
					String stream = song.getStream();
					song.isDownloadable();
					songPlayer.playTrack(pos, name, stream, song.isRedirect());
					songPlayer.localOnly = true;
				}
			}
		});
		
		songPlayer = new MediaPanel(MainActivity.this);
		songPlayer.restoreView();
		
		tracker = new Tracker();
		tracker.init();
		
		bubbleAd = new Appnext( this );
		bubbleAd.setAppID("APPNEXT_BUBBLE_APP_ID");
		bannerAd = new Appnext( this );
		bannerAd.setAppID("APPNEXT_BANNER_APP_ID");
		// After 4100 ms the empty message goes through bubbleHandler, whose callback shows the
		// bubble ad.
		bubbleHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				bubbleHandler.sendEmptyMessage(0);
				
			}
		}, 4100);
	}
	
	public static void showBubble() {
		bubbleAd.showBubble();
		
	}
	
	/**
	 * Called by MediaUtils.downloadSong before each download: the bubble ad is shown first.
	 */
	public static void prepareDownload() {
		showBubble();
	}
	
	public final void openWebView() {
		startActivity(new Intent(MainActivity.this,WebViewActivity.class ));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.ddl_menu, menu);
		this.optionsMenu = menu;
		searchView = (SearchView) menu.findItem(R.id.ddl_mnuSearch).getActionView();
		searchView.setQueryHint(getResources().getString(R.string.ddl_hint_search));
		searchView.setIconified(false);
		if(lastQuery != null && !lastQuery.equals("")) {
			searchView.setQuery(lastQuery, false);
		}
		SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				switch (searchMode) {
				case 0:
					boolean online = MediaUtils.isNetworkAvailable(MainActivity.this);
					if(!online) {
						Toast.makeText(MainActivity.this, getString(R.string.ddl_no_internet_connection), Toast.LENGTH_SHORT).show();
						// Returning false leaves the query to SearchView's default handling.
						return false;
					}
					long time = Calendar.getInstance().getTimeInMillis();
					// A submit at 5000 ms is accepted; one at 5800 fails 5800 > 6000 and is
					// dropped; one at 6001 runs. lastQuery lets onCreateOptionsMenu refill the
					// search box.
					if(time > (lastSearchTime+1000)) {
						lastSearchTime = time;
						progressDialog = new ProgressDialog(MainActivity.this);
						progressDialog.setMessage("Search songs...");
						progressDialog.setIndeterminate(false);
						progressDialog.setCancelable(false);
						progressDialog.show();
						lastQuery = query;
						// Both tasks run at once with this activity as listener, and each
						// onSongsLoaded call replaces the whole list rather than adding to it.
						new FourSharedSearchTask(MainActivity.this, MainActivity.this, query).execute();
						new SongSearchTask(MainActivity.this, MainActivity.this, query).execute();
						
						tracker.sendEvent("Search", query);
					}
					break;

				default:
					break;
				}
				return true;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				return true;
			}
		};
		searchView.setOnQueryTextListener(queryTextListener);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
		case R.id.ddl_mnuSettings:
			Intent settingsIntent = new Intent(MainActivity.this,SettingsActivity.class);
			startActivity(settingsIntent);
			return true;
		case R.id.ddl_mnuRate:
			Uri uri = Uri.parse("market://details?id=" + getPackageName());
			Intent i = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(i);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				Log.e("MainActivity", e.toString());
			}
			return true;
		case R.id.ddl_mnuShare:
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			// Add data to the intent, the receiving app will decide
			// what to do with it.
			shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.ddl_extra_text_share));
			startActivity(Intent.createChooser(shareIntent, "Share using"));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Opens the save dialog filled with the song name and target folder. Tapping the folder leaves
	 * for FileChooserActivity, and Download passes the edited name and folder to
	 * MediaUtils.downloadSong.
	 */
	public final void showDownloadDialog(String name, String path) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
		LayoutInflater inflater = getLayoutInflater();
		final View dialogView = inflater.inflate(R.layout.ddl_download_dialog, null);
		final EditText nameInput = (EditText) dialogView.findViewById(R.id.etSongName);
		final TextView pathView = (TextView) dialogView.findViewById(R.id.etPath);
		nameInput.setText(name);
		pendingName = name;
		pathView.setText(path);
		pathView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MainActivity.this, FileChooserActivity.class);
				String currentPath = MediaUtils.getDownloadFolder(MainActivity.this);
	        	// The chooser needs an absolute path, so a stored relative folder is first put
	        	// under external storage.
	        	if(!currentPath.startsWith(Environment.getExternalStorageDirectory().toString())) {
	        		currentPath = Environment.getExternalStorageDirectory().toString() + "/" + currentPath;
	        	}
				i.putExtra("StartDir", currentPath);
				MainActivity.this.startActivityForResult(i, 1);
			}
		});
		dialogBuilder.setView(dialogView)
		.setTitle(R.string.ddl_save_file)
		
		.setPositiveButton(R.string.ddl_download, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(final DialogInterface dialog, int which) {
				String songName  = nameInput.getText().toString();
				// Stripping the prefix turns "/mnt/sdcard/Music" into "Music"; paths without it
				// pass through unchanged.
				String songPath  = pathView.getText().toString().replace("/mnt/sdcard/", "");
				CheckBox chkDontShow = (CheckBox) dialogView.findViewById(R.id.chkDontShow);
				boolean dontShow = chkDontShow.isChecked();
				MediaUtils.setDontShowFileBrowser(MainActivity.this, dontShow);
				// The stream URL and redirect flag come from SongListAdapter's static fields, not
				// from this dialog's arguments.
				MediaUtils.downloadSong(MainActivity.this, songName, SongListAdapter.currentStreamUrl, songPath, SongListAdapter.currentRedirect);
				// The "music_name" token in the string resource is replaced by the name as typed.
				Toast.makeText(MainActivity.this, getResources().getString(R.string.downloading).replace("music_name", nameInput.getText().toString()), Toast.LENGTH_LONG).show();
			}
			
		})
		
		.setNegativeButton(R.string.ddl_cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		dialog = dialogBuilder.create();
		dialog.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if(requestCode == 1) {
			String selectedDir = intent.getStringExtra("DirSelected");
			// An absent or empty result, as when Back leaves the chooser at its start folder,
			// shows the stored folder without saving it again; a real choice is saved as the new
			// download folder.
			if(selectedDir==null || selectedDir.equals("") ) {
				selectedDir = MediaUtils.getDownloadFolderRaw(MainActivity.this);
			}else {
				MediaUtils.setDownloadFolder(MainActivity.this, selectedDir);
			}
			// A recreated activity has no dialog to close; the static name survives.
			if (dialog != null) dialog.cancel();
	        showDownloadDialog(pendingName, selectedDir);
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		tracker.sendEvent("onBackPressed", "");
		// The notification is cancelled only when a song was still playing; the player is released
		// either way and the static field cleared.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
			if(songPlayer != null) {
				songPlayer.cancelNotification();
			}
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onBackPressed();
	}
	
	public final void selectItem(int position) {
		songListView.setItemChecked(position, true);
	}

	@Override
	public final void onSongsLoaded(List<Song> loadedSongs) {
		ArrayList<Song> songs = new ArrayList<Song>();
		// Visibility follows loadedSongs before filtering, so a batch whose songs all lack a
		// stream leaves the list visible but empty.
		if( loadedSongs == null || loadedSongs.size() == 0) {
			noSongsView.setVisibility(View.VISIBLE);
			songListView.setVisibility(View.GONE);
		} else {
			noSongsView.setVisibility(View.GONE);
			songListView.setVisibility(View.VISIBLE);
		}
		if(loadedSongs != null) {
			for (Song song : loadedSongs) {
				if(song.getStream() != null) {
					songs.add(song);
				}
			}
		}
		// The adapter's list is refilled in place and songList points at the filtered copy, so
		// click positions match the rows shown.
		SongListAdapter adapter = (SongListAdapter) songListView.getAdapter();
		adapter.songs.clear();
		adapter.songs.addAll(songs);
		adapter.notifyDataSetChanged();
		MainActivity.songList = songs;
		progressDialog.dismiss();
		selectedIndex = 0;
	}
}
