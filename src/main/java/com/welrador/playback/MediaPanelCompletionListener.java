package com.welrador.playback;

import android.media.MediaPlayer;

//Resets the play button and the notification when a track finishes
final class MediaPanelCompletionListener implements MediaPlayer.OnCompletionListener {
	final MediaPanel panel;
	MediaPanelCompletionListener(MediaPanel mediaPanel) {
		panel = mediaPanel;
	}

	/**
	 * Same reset as the listener set in preparePlayer, attached when play restarts an existing
	 * player.
	 */
	public void onCompletion(MediaPlayer mp) {
		MediaPanel.playing = false;
		panel.playButton.setBackgroundResource(R.drawable.play_normal);
		panel.cancelNotification();
	}

}
