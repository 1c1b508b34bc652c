/*
 * Tests playback through the bottom panel: tapping a result, the play, previous and next buttons,
 * seeking, sharing, Back, the notification's tap intent, and LinkResolver against SearchServer.
 * Each test registers media info with ShadowMediaPlayer for the addresses it plays, because
 * Robolectric's player learns durations and errors only from that. A link still being resolved is
 * held open with a bare server socket, so a second click can land in between.
 */
package com.welrador.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welrador.apdlm.network.LinkResolver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import stub.SearchServer;

public class PlayerTest extends AppTestCase {

	/** Searches two songs, the second behind a redirect, and taps the first. */
	private MainActivity playing() throws Exception {
		song("Blue Moon.mp3", 100);
		song("live/Blue Sky.ogg", 100);
		// Durations are in milliseconds: 215400 shows as 3:35 and 5000 as 0:05.
		media(FILES + "Blue%20Moon.mp3", 215400);
		media(FILES + "live/Blue%20Sky.ogg", 5000);
		MainActivity activity = searched("blue");
		// Tapping row 0, Blue Moon, queues its link resolution; runTasks then resolves it and
		// starts the player.
		shadowOf(list(activity)).performItemClick(0);
		runTasks();
		return activity;
	}

	/** What a device would learn from the file itself. */
	private static void media(String address, int duration) {
		// The lookup matches on the data source, so the address must be exactly the one the player
		// gets, percent-encoding included.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(address)), new ShadowMediaPlayer.MediaInfo(duration, 0));
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static int playDrawable(MainActivity activity) {
		// The button's background is compared by the drawable resource it was created from.
		return shadowOf(activity.findViewById(R.id.btnPlay).getBackground()).getCreatedFromResId();
	}

	@Test
	public void tappedResultPlaysInThePanelUntilItEnds() throws Exception {
		MainActivity activity = playing();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ms_llPlayer).getVisibility());
		assertEquals("Blue Moon", text(activity, R.id.ms_tvSongName));
		assertEquals("3:35", text(activity, R.id.ms_tvTrackDuration));
		assertTrue(MainActivity.mediaPlayer.isPlaying());
		assertEquals("Playing Blue Moon", shadowOf(notifications()).getNotification(1).tickerText.toString());
		// Completion switches the button back to the play image and cancels notification 1.
		shadowOf(MainActivity.mediaPlayer).invokeCompletionListener();
		assertEquals(R.drawable.play_normal, playDrawable(activity));
		assertNull(shadowOf(notifications()).getNotification(1));

		// After a song fails to load, play loads it again in a new player.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(FILES + "live/Blue%20Sky.ogg")), new ShadowMediaPlayer.MediaInfo(5000, -1));
		shadowOf(list(activity)).performItemClick(1);
		runTasks();
		MediaPlayer failed = MainActivity.mediaPlayer;
		// The error is raised on the player that the click on row 1 left behind.
		shadowOf(failed).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		activity.findViewById(R.id.btnPlay).performClick();
		runTasks();
		// A new player object in PREPARING shows that play started the load again instead of
		// restarting the failed player.
		assertNotSame(failed, MainActivity.mediaPlayer);
		assertEquals(ShadowMediaPlayer.State.PREPARING, shadowOf(MainActivity.mediaPlayer).getState());
	}

	@Test
	public void controlsPauseResumeStepWithinTheListSeekAndShare() throws Exception {
		MainActivity activity = playing();
		View play = activity.findViewById(R.id.btnPlay);
		// Pausing also cancels the notification; resuming shows the pressed play image.
		play.performClick();
		assertFalse(MainActivity.mediaPlayer.isPlaying());
		assertNull(shadowOf(notifications()).getNotification(1));
		play.performClick();
		assertTrue(MainActivity.mediaPlayer.isPlaying());
		assertEquals(R.drawable.play_pressed, playDrawable(activity));

		MediaPlayer first = MainActivity.mediaPlayer;
		// Previous from the first song stays on it: Blue Moon loads again in a new player and the
		// old one ends up released.
		activity.findViewById(R.id.btnPrev).performClick();
		runTasks();
		assertEquals("Blue Moon", text(activity, R.id.ms_tvSongName));
		assertEquals(0, list(activity).getCheckedItemPosition());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		// Next, then Previous while the first link is still resolving: the song shown is the one played.
		server.stop();
		// A bare socket on the server's port accepts the resolve request and never answers, so
		// Next's resolution stays pending.
		ServerSocket slow = new ServerSocket(8737, 1, InetAddress.getByName("127.0.0.1"));
		activity.findViewById(R.id.btnNext).performClick();
		Thread resolving = new Thread(tasks.remove(0));
		resolving.start();
		// accept returns once the resolver has connected, so Previous is clicked while Next's link
		// is mid-resolve.
		Socket request = slow.accept();
		activity.findViewById(R.id.btnPrev).performClick();
		// Closing the socket makes that resolve fail, and LinkResolver then returns the link
		// unchanged.
		request.close();
		slow.close();
		resolving.join();
		server = new SearchServer(8737, music.getRoot().toPath());
		server.start();
		// With the server back, the remaining queued task, Previous's resolution, completes.
		runTasks();
		// Blue Moon plays, so Next's late result did not take over the player.
		assertEquals(DataSource.toDataSource(activity, Uri.parse(FILES + "Blue%20Moon.mp3")), shadowOf(MainActivity.mediaPlayer).getDataSource());
		assertTrue(MainActivity.mediaPlayer.isPlaying());
		activity.findViewById(R.id.btnNext).performClick();
		runTasks();
		activity.findViewById(R.id.btnNext).performClick();
		// After these two Nexts the panel is on the last song, Blue Sky.
		runTasks();
		// The redirected song plays from the address it leads to.
		assertEquals(DataSource.toDataSource(activity, Uri.parse(FILES + "live/Blue%20Sky.ogg")), shadowOf(MainActivity.mediaPlayer).getDataSource());
		assertEquals("Blue Sky", text(activity, R.id.ms_tvSongName));
		// Its 5000 ms show as 0:05, and the list checks row 1.
		assertEquals("0:05", text(activity, R.id.ms_tvTrackDuration));
		assertEquals(1, list(activity).getCheckedItemPosition());

		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.ms_sbTrackProgress);
		// Forty percent of 5000 ms means that ending the touch seeks to 2000.
		seekBar.setProgress(40);
		activity.songPlayer.onStopTrackingTouch(seekBar);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2000, MainActivity.mediaPlayer.getCurrentPosition());

		// A later search with no results leaves the panel's song playing; the steps find nothing.
		activity.lastSearchTime = 0;
		searchView(activity).setQuery("green", true);
		runTasks();
		assertEquals(0, list(activity).getAdapter().getCount());
		// With an empty list, Next and Previous find no song, so the panel keeps Blue Sky playing.
		activity.findViewById(R.id.btnNext).performClick();
		activity.findViewById(R.id.btnPrev).performClick();
		assertEquals("Blue Sky", text(activity, R.id.ms_tvSongName));
		assertTrue(MainActivity.mediaPlayer.isPlaying());

		activity.findViewById(R.id.btnShare).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text names the song and its resolved address, wrapped in a chooser intent.
		assertEquals("Listen to Blue Sky: " + FILES + "live/Blue%20Sky.ogg", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void backStopsAndReleasesThePlayer() throws Exception {
		MainActivity activity = playing();
		MediaPlayer player = MainActivity.mediaPlayer;
		// Back ends the player, clears the static, cancels the notification and logs the event
		// with an empty label.
		activity.onBackPressed();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		assertNull(MainActivity.mediaPlayer);
		assertNull(shadowOf(notifications()).getNotification(1));
		assertTrue(logged("Tracker", "onBackPressed: "));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void notificationTapBringsBackTheListAndThePanel() throws Exception {
		playing();
		// The tap intent is read back from the notification's PendingIntent.
		Intent tap = shadowOf(shadowOf(notifications()).getNotification(1).contentIntent).getSavedIntent();
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, tap.getFlags());
		// On a device these flags would reuse the running activity; here a new one is built from
		// the intent.
		MainActivity again = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
		// The new activity shows both results and the panel without searching, from the state its
		// predecessor left in statics.
		assertEquals(2, list(again).getAdapter().getCount());
		assertEquals(View.VISIBLE, again.findViewById(R.id.ms_llPlayer).getVisibility());
		assertEquals("Blue Moon", text(again, R.id.ms_tvSongName));
	}

	@Test
	public void linkResolverFollowsRedirectsOnly() throws Exception {
		song("live/Blue Sky.ogg", 100);
		// The /go/ address redirects to /files/, and the resolver returns that target.
		assertEquals(FILES + "live/Blue%20Sky.ogg", LinkResolver.resolve("http://127.0.0.1:8737/go/live/Blue%20Sky.ogg"));
		// A /files/ address does not redirect and comes back as given.
		assertEquals(FILES + "live/Blue%20Sky.ogg", LinkResolver.resolve(FILES + "live/Blue%20Sky.ogg"));
		server.stop();
		// With the server down the connection fails and the link comes back unchanged.
		assertEquals("http://127.0.0.1:8737/go/x.mp3", LinkResolver.resolve("http://127.0.0.1:8737/go/x.mp3"));
	}

	@Test
	public void timeAndPercentConversions() {
		assertEquals("3:35", MediaUtils.formatTime(215400));
		assertEquals("0:05", MediaUtils.formatTime(5000));
		// 3900000 ms is 3900 s; minutes are not folded into hours, so it shows 65:00.
		assertEquals("65:00", MediaUtils.formatTime(3900000));
		// Fifty percent of 215400 gives 107000, not 107700, so the fraction of a second is
		// dropped.
		assertEquals(107000, MediaUtils.positionFromPercent(50, 215400));
		// 108000 of 216000 ms is exactly half, 50.
		assertEquals(50, MediaUtils.percentFromPosition(108000, 216000));
	}
}
