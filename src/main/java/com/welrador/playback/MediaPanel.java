/*
 * Drives a bottom player bar around the one MediaPlayer kept in MainActivity.mediaPlayer, with
 * play and pause, stepping through MainActivity.songList, a seek bar, a share chooser and an
 * ongoing notification. A track starts at playTrack, which calls preparePlayer to swap in a fresh
 * player and start a PrepareTask. That task resolves the link off the UI thread and posts it to
 * handler, which sets the data source and prepares asynchronously, and onPrepared starts playback.
 * The static fields hold the current track and play state for every instance, so restoreView can
 * rebuild the controls from them. A Runnable polls the player every 150 ms to move the seek bar.
 */
package com.welrador.playback;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welrador.apdlm.model.Song;
import com.welrador.apdlm.network.LinkResolver;

/**
 * Listens to its own seek bar so that a drag pauses the polling and a release seeks the player.
 */
public final class MediaPanel implements SeekBar.OnSeekBarChangeListener {
	private MainActivity activity;
	public LinearLayout playerLayout;
	ImageButton playButton;
	private SeekBar seekBar;
	private ImageButton shareButton;
	private ImageButton prevButton, nextButton;
	/**
	 * The no-argument Handler binds to the constructing thread's Looper, so the panel must be
	 * built on a thread that has one, here the activity's thread.
	 */
	private Handler uiHandler = new Handler();
	private ProgressBar loadingSpinner;
	private TextView durationView;	
	public TextView songTitleView;	
	/**
	 * Mode 0 plays MainActivity.songList, where songPath is a remote address. Any other mode
	 * shares songPath as a file stream, and prev/next do nothing in it.
	 */
	public int mode;
	private Runnable progressUpdater;
	private boolean autoPlay = false;	
	Uri songUri;	
	/**
	 * -1 means nothing has been loaded yet, and a play press does nothing until playTrack sets a
	 * real index.
	 */
	public static int index = -1;	
	/**
	 * Set by preparePlayer and not cleared by onPrepared, so after a pause the next play press
	 * resumes the prepared player instead of loading the song again. playTrack and onError clear
	 * it.
	 */
	private static boolean loading = false;	
	private static String songPath = "", songName;
	static boolean playing = false;
	
	/**
	 * Set by playTrack, so restoreView still shows the panel and title for a paused track.
	 */
	public static boolean hasPendingTrack = false;	
	public static boolean localOnly = false;	
	/**
	 * Binds the player panel views and their controls.
	 * @param activity The calling Activity.
	 */
	public MediaPanel(MainActivity activity){
		this.activity = activity;
		mode = 0;
		
		//Set up the UI
		playerLayout = (LinearLayout) activity.findViewById(R.id.ms_llPlayer);
		// Hidden until the first playTrack makes it visible.
		playerLayout.setVisibility(View.GONE);
		//Consume clicks on the panel itself
		playerLayout.setOnClickListener(new OnClickListener(){public void onClick(View v) {}});
		
		shareButton = (ImageButton) activity.findViewById(R.id.btnShare);
		playButton = (ImageButton) activity.findViewById(R.id.btnPlay);
		songTitleView = (TextView) activity.findViewById(R.id.ms_tvSongName);
		songTitleView.setSelected(true);		
		seekBar = (SeekBar) activity.findViewById(R.id.ms_sbTrackProgress);
		// Enabled only once playback starts, so the user can't seek a player that has no data.
		seekBar.setEnabled(false);		
		durationView = (TextView) activity.findViewById(R.id.ms_tvTrackDuration);
		loadingSpinner = (ProgressBar) activity.findViewById(R.id.ms_pbWait);
		//Set the share button to open an intent to send the current song
		shareButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(mode == 0){
					Intent share = new Intent(Intent.ACTION_SEND);
					share.setType("text/plain");
					share.putExtra(Intent.EXTRA_SUBJECT, "Share music");
					share.putExtra(Intent.EXTRA_TEXT, activity.getResources().getString(R.string.ddl_music_share).replace("strMusic", songName + ": " + songPath));
					activity.startActivity(Intent.createChooser(share, "Share using"));
				}else{
					Intent share = new Intent(Intent.ACTION_SEND);
					share.setType("audio/*");
					share.putExtra(Intent.EXTRA_SUBJECT, "Share music");
					share.putExtra(Intent.EXTRA_TEXT, activity.getResources().getString(R.string.ddl_music_share).replace("strMusic", songName));
					share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + songPath));
					activity.startActivity(Intent.createChooser(share, "Share using"));
				}
			}
		});	
		//Set up the play button
		playButton.setOnClickListener(new OnClickListener(){
			public void onClick(View view) {
				if (MainActivity.mediaPlayer != null && MainActivity.mediaPlayer.isPlaying()){
					pause();
					playing = false;
					return;
				}	
				else if (index != -1){
					// Here the player is already set up (a local track, or a prepare has already
					// run), so it is started directly. Otherwise the song is prepared from
					// scratch.
					if ((mode != 0 && !localOnly) || loading){
						playing = true;
						playButton.setBackgroundResource(R.drawable.play_pressed);
						try
						{
							// Resets playing, the button and the notification at the end of the
							// track, the same as the listener set in preparePlayer.
							MainActivity.mediaPlayer.setOnCompletionListener(new MediaPanelCompletionListener(MediaPanel.this));
							MainActivity.mediaPlayer.start();
							startProgressUpdates();
							showNotification(songName);
							seekBar.setEnabled(true);
							playButton.setEnabled(true);
								
						}catch(Exception e){
							e.printStackTrace();
							Log.e("PanelMedia", e.toString());
						}
					}
					else
					{
						preparePlayer();
					}
				}
			}
			
		});
	
		prevButton = (ImageButton) activity.findViewById(R.id.btnPrev);
		nextButton = (ImageButton) activity.findViewById(R.id.btnNext);
		prevButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// A later search may have left no songs to step to, or fewer than before.
				if (MainActivity.songList.isEmpty()) return;
				// Stepping back from index 0 gives -1, which is clamped to 0, so the first song
				// restarts. If the list has shrunk, for example to size 3 while index was 5, the
				// index is clamped to 2.
				index --;
				if (index == -1){index = 0;}		
				if (index >= MainActivity.songList.size()) {index = MainActivity.songList.size() - 1;}
				switch (mode){
					case 0:
						Song prevS = (Song)MainActivity.songList.get(index);
						String prevTitle = prevS.getName(), prevAddr = prevS.getStream();
						prevS.isDownloadable();
						activity.selectItem(index);
						playButton.setBackgroundResource(R.drawable.play_pressed);
						// playTrack's preparePlayer releases this player anyway, so stopping it
						// here only ends the sound sooner.
						if (MainActivity.mediaPlayer != null && MainActivity.mediaPlayer.isPlaying())
							MainActivity.mediaPlayer.stop();		
						playTrack(index, prevTitle, prevAddr, false);
						break;
					default:
						break;
				}
			}
		});     
		nextButton.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				if (MainActivity.songList.isEmpty()) return;
				index ++;
				
				switch (mode){
					case 0:
						// Pressing next on the last song goes past the end and is clamped back, so
						// the last song restarts.
						if (index >= MainActivity.songList.size()) {index = MainActivity.songList.size() - 1;}
						Song nextS = (Song)MainActivity.songList.get(index);
						String nextTitle = nextS.getName(), nextAddr = nextS.getStream();
						nextS.isDownloadable();
						activity.selectItem(index);
						playButton.setBackgroundResource(R.drawable.play_pressed);
						if (MainActivity.mediaPlayer != null && MainActivity.mediaPlayer.isPlaying())
							MainActivity.mediaPlayer.stop();
						playTrack(index, nextTitle, nextAddr, false);
						break;
					default:
						break;
				}
			}
		});    
		
		progressUpdater = new Runnable(){
			public void run(){
				if (MainActivity.mediaPlayer != null){
					try {
						if (MainActivity.mediaPlayer.isPlaying()){
							// Both values are in milliseconds. With pos 90,500 and total 181,000,
							// whole seconds give 90/181*100, which the int cast turns into 49.
							long total = MainActivity.mediaPlayer.getDuration(), pos = MainActivity.mediaPlayer.getCurrentPosition();
							int percent = MediaUtils.percentFromPosition(pos, total);
							seekBar.setProgress(percent);
						}
					} catch (Exception e){
						e.printStackTrace();
						Log.e("PanelMedia", e.toString());
					}
				}
				// Reposts itself whether or not the player is playing, so it runs until
				// removeCallbacks stops it.
				uiHandler.postDelayed(this, 150);
			}
		};
		seekBar.setOnSeekBarChangeListener(this);
	}
	
	//Pauses playback and resets the panel controls
	public void pause(){
		// Acts only while the player is playing, and also stops the polling and removes the
		// notification.
		if (MainActivity.mediaPlayer != null && MainActivity.mediaPlayer.isPlaying()){
			playButton.setBackgroundResource(R.drawable.play_normal);
			seekBar.setEnabled(false);
			MainActivity.mediaPlayer.pause();
			uiHandler.removeCallbacks(progressUpdater);
			cancelNotification();
		}
	}
	//Called to start audio playback for the provided song.
	public void playTrack(int index, String songName, String addr, boolean autoPlay){
		// Resets the panel and the static track state before the new song is loaded.
		hasPendingTrack = true;
		playing = false;
		playButton.setEnabled(true);
	    playButton.setBackgroundResource(R.drawable.play_normal);
	    seekBar.setProgress(0);
	    seekBar.setSecondaryProgress(0);
	    loadingSpinner.setVisibility(View.GONE);
	    loading = false;
	    MediaPanel.index = index;
	    MediaPanel.songName = songName;
	    MediaPanel.songPath = addr;
	    this.autoPlay = autoPlay;
	    if (playerLayout.getVisibility() == View.GONE){playerLayout.setVisibility(View.VISIBLE);}
	    songTitleView.setText(songName);
		preparePlayer();
	}
	//Resolves the song address off the UI thread, then hands over to the handler.
	final class PrepareTask extends AsyncTask{
		// The player and song this task was started for; a later track replaces both.
		final MediaPlayer player = MainActivity.mediaPlayer;
		/**
		 * Starts as the raw address and is replaced by the resolved one on the worker thread.
		 */
		String link = songPath;
		protected final Object doInBackground(final Object[] params){
			// Resolve the playable link for this task's song
			link = LinkResolver.resolve(link);
			// Hands the task itself to handler, whose callback runs on the thread that built this
			// panel, where the player can be set up.
			handler.obtainMessage(0, this).sendToTarget();
			return null;
		}
	}	
	/**
	 * Disables play while loading and releases the old player. The new player must exist before
	 * the handler calls setDataSource on it.
	 */
	public void preparePlayer(){
	    // Prepare the player
	    try{
	    	// Play stays disabled until onPrepared or onError enables it again.
	    	playButton.setEnabled(false);
	    	loading = true;
	    	playButton.setBackgroundResource(R.drawable.play_pressed);
			if (MainActivity.mediaPlayer != null && MainActivity.mediaPlayer.isPlaying())
				MainActivity.mediaPlayer.stop();
				// The old player is released and a new one created whatever the isPlaying check
				// gave; only stop() depends on it.
				if (MainActivity.mediaPlayer != null) MainActivity.mediaPlayer.release();
				// Replacing the player makes any PrepareTask still running for an earlier song
				// fail the identity check in handler.
				MainActivity.mediaPlayer = new MediaPlayer();
				// A play press on a prepared player later replaces this listener with
				// MediaPanelCompletionListener, which does the same reset.
				MainActivity.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
					public void onCompletion(MediaPlayer mp) {
						playing = false;
						playButton.setBackgroundResource(R.drawable.play_normal);
						cancelNotification();
					}
				
			});
			seekBar.setProgress(0);
			seekBar.setMax(100);
			// Polling starts before preparation, and the bar stays at 0 while isPlaying is false.
			startProgressUpdates();
			MainActivity.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			loadingSpinner.setVisibility(View.VISIBLE);	
	    } catch(Exception e){
			e.printStackTrace();
			Log.e("PanelMedia.playSong", e.toString());
			// After a failure the panel is hidden, but the PrepareTask below is still started
			// because execute sits outside the try.
			playerLayout.setVisibility(View.GONE);
			Toast.makeText(activity, R.string.ddl_file_error, Toast.LENGTH_SHORT).show();
			playButton.setEnabled(true);
		}	
	    new PrepareTask().execute();
	}
	//Handler used to control the MediaPlayer and its callbacks
	public Handler handler = new Handler(new Handler.Callback(){
		@SuppressWarnings("deprecation")
		public final boolean handleMessage(Message msg){
			try {
				PrepareTask task = (PrepareTask) msg.obj;
				// The link of a track that a later one has replaced is dropped.
				if (task.player != MainActivity.mediaPlayer) return false;
				songPath = task.link;
				songUri = Uri.parse(songPath);
				// setDataSource must come before prepareAsync. The callbacks below are posted
				// through this thread's message loop, so listeners set right after prepareAsync
				// are in place in time.
				MainActivity.mediaPlayer.setDataSource(activity, songUri);
				MainActivity.mediaPlayer.prepareAsync();
				MainActivity.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					public void onPrepared(MediaPlayer mp) {
							playing = true;
							MainActivity.mediaPlayer.start();
							// For 185,000 ms, formatTime gives 3 minutes and 5 seconds, padded to
							// "3:05".
							durationView.setText(MediaUtils.formatTime(MainActivity.mediaPlayer.getDuration()));
							loadingSpinner.setVisibility(View.GONE);
							seekBar.setEnabled(true);
							showNotification(songName);
							playButton.setEnabled(true);
					}
				});
				MainActivity.mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

					public void onBufferingUpdate(MediaPlayer mp,int percent) {
						// Buffering percent uses the same 0–100 scale as the max set in
						// preparePlayer.
						seekBar.setSecondaryProgress(percent);
					}
				});				
				MainActivity.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {					
					public boolean onError(MediaPlayer mp,int what,int extra){
						Toast.makeText(activity, activity.getResources().getString(R.string.ddl_file_error), Toast.LENGTH_SHORT).show();
						loadingSpinner.setVisibility(View.GONE);
						playButton.setEnabled(true);
						// The next play press prepares the song again.
						loading = false;
						// Returning false makes MediaPlayer call the completion listener too,
						// which resets the button and the notification.
						return false;
					}
				});
			}catch(Exception e){
				e.printStackTrace();
				Log.e("PanelMedia.playSong", e.toString());
				// Covers setDataSource failures, such as a bad URI or an invalid player state, by
				// hiding the panel as preparePlayer does.
				playerLayout.setVisibility(View.GONE);
				Toast.makeText(activity, R.string.ddl_file_error, Toast.LENGTH_SHORT).show();
				playButton.setEnabled(true);
			}
			// false lets Handler's own handleMessage run too, and by default that does nothing.
			return false;
		}
	});	
	private void startProgressUpdates(){		
		// The first tick runs after 100 ms, and after that the Runnable repeats every 150 ms.
		uiHandler.postDelayed(progressUpdater, 100);
	}	
	//Called when the user presses and holds their finger on the seek bar.
	public void onStartTrackingTouch(SeekBar seekBar){
		// Stops the polling so it can't pull the thumb back while the user drags.
		uiHandler.removeCallbacks(progressUpdater);
	}
	//Triggered when the user removes their finger from the seek bar.
	public void onStopTrackingTouch(SeekBar seekBar){
		uiHandler.removeCallbacks(progressUpdater);
		// With progress 40 and a duration of 250,000 ms, positionFromPercent gives 0.4*250 = 100
		// seconds, so the seek goes to 100,000 ms, rounded to whole seconds.
		int max = MainActivity.mediaPlayer.getDuration();
		//get the users seek point
		int percent = seekBar.getProgress();
		//get the time position in MS
		int seekPoint = MediaUtils.positionFromPercent(percent, max);
		//seek the track
		MainActivity.mediaPlayer.seekTo(seekPoint);
		// The bar is enabled only while playing, so playback is restarted as soon as the seek
		// completes.
		MainActivity.mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {			
			public void onSeekComplete(MediaPlayer mp) {				
				MainActivity.mediaPlayer.start();
			}
		});
		startProgressUpdates();
	}	
	public void cancelNotification(){
		NotificationManager mNotificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The id 1 matches the one used by notify in showNotification.
		mNotificationManager.cancel(1);
	}	
	// Start a notification showing the song name.
	private void showNotification(String extra){
		NotificationManager mNotificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		int icon = R.drawable.ic_launcher;
		CharSequence tickerText = "Playing " + extra;
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);
        CharSequence contentTitle = "Playing " + extra;
        		
        Intent notificationIntent = new Intent(activity, MainActivity.class);
        // Ongoing and no-clear keep the notification from being swiped away, and auto-cancel
        // removes it when tapped.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Brings the existing MainActivity to the front instead of stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(activity, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        notification.setLatestEventInfo(activity, activity.getResources().getString(R.string.app_name), contentTitle, contentIntent);      
        mNotificationManager.notify(1, notification);
	}
	//Set the UI to match the current audio playback state
	public void restoreView(){
		// Playing gives full controls and restarts the polling. A paused pending track only shows
		// the panel and title. With neither, the panel stays as the constructor left it.
		if (playing){
			songTitleView.setText(songName);
			playButton.setBackgroundResource(R.drawable.play_pressed);		
			if (playerLayout.getVisibility() != View.VISIBLE){
				playerLayout.setVisibility(View.VISIBLE);
			}
			seekBar.setEnabled(true);
			startProgressUpdates();
		}
		else if (hasPendingTrack){
			songTitleView.setText(songName);
			if (playerLayout.getVisibility() != View.VISIBLE){
				playerLayout.setVisibility(View.VISIBLE);
			}
			
		}
		
	}
	
	/**
	 * Left empty because seeking happens only when the touch is released.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		
	}


}
