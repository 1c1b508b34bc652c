/*
 * Tests searching from MainActivity: the empty start screen, each service's results arriving one
 * task at a time, the offline toast, the one-second guard against repeated submits, and the
 * no-songs view when both services fail.
 */
package com.welrador.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.welrador.apdlm.model.Song;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

public class SearchTest extends AppTestCase {

	@Test
	public void startShowsTheListAndSearchWithThePanelHiddenThenTheBubble() {
		MainActivity activity = start();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ddl_lvList).getVisibility());
		assertEquals(0, list(activity).getAdapter().getCount());
		assertEquals(View.GONE, activity.findViewById(R.id.ms_llPlayer).getVisibility());
		assertNotNull(searchView(activity));
		// After 4000 ms the bubble's log line is absent and 100 ms later it is there, so the
		// bubble comes more than 4 and at most 4.1 seconds after start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
		assertFalse(logged("Appnext", "showBubble APPNEXT_BUBBLE_APP_ID in com.welrador.playback"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(logged("Appnext", "showBubble APPNEXT_BUBBLE_APP_ID in com.welrador.playback"));
	}

	@Test
	public void searchShowsEachServiceResultsInTurnWithoutSongsThatHaveNoStream() throws Exception {
		song("Blue Moon.mp3", 100);
		song("live/Blue Sky.ogg", 100);
		song("Blue Empty.mp3", 0);
		song("Red.mp3", 100);
		MainActivity activity = start();
		searchView(activity).setQuery("blue", true);
		// Submitting shows the progress dialog and logs the search before any task has run.
		assertTrue(activity.progressDialog.isShowing());
		assertTrue(logged("Tracker", "Search: blue"));
		// The first task is the file-sharing search: its web-only names keep their extensions and
		// include the 0-byte file.
		runTask();
		assertEquals(Arrays.asList("Blue Empty.mp3", "Blue Moon.mp3", "Blue Sky.ogg"), names(activity));
		assertTrue(((Song) MainActivity.songList.get(0)).isOpenWeb());
		// The second task's results replace the list; the empty file, which has no stream, is left
		// out, and the dialog closes once both searches are in.
		runTask();
		assertEquals(Arrays.asList("Blue Moon", "Blue Sky"), names(activity));
		Song sky = (Song) MainActivity.songList.get(1);
		assertTrue(sky.isRedirect() && sky.isDownloadable() && !sky.isOpenWeb());
		assertFalse(activity.progressDialog.isShowing());
	}

	@Test
	public void offlineSubmitToastsKeepsTheQueryAndSearchesNothing() {
		MainActivity activity = start();
		// No active network counts as offline.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		searchView(activity).setQuery("blue", true);
		assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
		assertEquals("blue", searchView(activity).getQuery().toString());
		// No task was queued, so neither service was asked.
		assertTrue(tasks.isEmpty());
	}

	@Test
	public void secondSubmitWithinASecondDoesNothing() {
		MainActivity activity = start();
		searchView(activity).setQuery("blue", true);
		// The second submit comes within a second of the first.
		searchView(activity).setQuery("red", true);
		// The two tasks are the first submit's two searches; the second submit queued none and
		// logged nothing.
		assertEquals(2, tasks.size());
		assertFalse(logged("Tracker", "Search: red"));
	}

	@Test
	public void unreachableServicesShowNoSongs() throws Exception {
		song("Blue Moon.mp3", 100);
		// With the server down both tasks fail and hand null to the listener.
		server.stop();
		MainActivity activity = searched("blue");
		// The no-songs text replaces the list, and the progress dialog is still dismissed.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ddl_tvNoSongs).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.ddl_lvList).getVisibility());
		assertFalse(activity.progressDialog.isShowing());
	}
}
