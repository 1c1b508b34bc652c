/*
 * Base class for the Robolectric app tests. Before each test it starts SearchServer on a fixed
 * local port over a temporary music folder and clears the statics the app shares between
 * activities. AsyncTask work is not run but queued in tasks; runTask runs the oldest task on a
 * real thread, then drains the main looper so onPostExecute runs. Helpers start the activity,
 * submit a search, write audio files, and read the result list and the log.
 */
package com.welrador.playback;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.actionbarsherlock.widget.SearchView;
import com.welrador.apdlm.model.Song;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import stub.SearchServer;

/**
 * Runs the app against the stub search server (stubs/server) on the port the app asks, over a
 * folder of audio files that each test makes. Background tasks wait in a queue until runTasks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	static final String FILES = "http://127.0.0.1:8737/files/";

	@Rule
	public TemporaryFolder music = new TemporaryFolder();
	SearchServer server;
	final List<Runnable> tasks = new ArrayList<Runnable>();

	@Before
	public void startServer() throws Exception {
		server = new SearchServer(8737, music.getRoot().toPath());
		server.start();
		// Queuing the tasks lets a test check state while a search or link resolution is still
		// pending, and choose when each one runs.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable task) {
				tasks.add(task);
			}
		});
		// The app keeps its list and track in statics, which outlive a test here.
		MainActivity.songList = null;
		MainActivity.mediaPlayer = null;
		MediaPanel.index = -1;
		MediaPanel.hasPendingTrack = false;
		// The playing field is private, so it is reset through reflection.
		ReflectionHelpers.setStaticField(MediaPanel.class, "playing", false);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	void song(String path, int bytes) throws Exception {
		File file = new File(music.getRoot(), path);
		// Parent folders such as live/ are made first; the file then holds the given number of
		// zero bytes.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[bytes]);
	}

	static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static SearchView searchView(MainActivity activity) {
		return ReflectionHelpers.getField(activity, "searchView");
	}

	/** Starts the app and searches for the query with both services. */
	MainActivity searched(String query) throws Exception {
		MainActivity activity = start();
		searchView(activity).setQuery(query, true);
		runTasks();
		return activity;
	}

	/** Runs the first waiting task on a thread of its own, then what it posted to the main thread. */
	void runTask() throws Exception {
		// A real thread lets the network code run off the main thread, and lets a test block a
		// task midway, as PlayerTest does.
		Thread thread = new Thread(tasks.remove(0));
		thread.start();
		thread.join();
		// Idling the main looper runs what the task posted there, such as onPostExecute.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void runTasks() throws Exception {
		while (!tasks.isEmpty()) {
			runTask();
		}
	}

	static ListView list(MainActivity activity) {
		ListView list = (ListView) activity.findViewById(R.id.ddl_lvList);
		// populateItems makes the ListView create its rows, so getChildAt and item clicks work.
		shadowOf(list).populateItems();
		return list;
	}

	static List<String> names(MainActivity activity) {
		List<String> names = new ArrayList<String>();
		ListView list = list(activity);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The adapter's items are Songs, so names shows exactly what each row holds.
			names.add(((Song) list.getAdapter().getItem(i)).getName());
		}
		return names;
	}

	static boolean logged(String tag, String message) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.equals(message)) {
				return true;
			}
		}
		return false;
	}
}
