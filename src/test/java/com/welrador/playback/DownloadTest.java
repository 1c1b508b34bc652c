/*
 * Tests the download flow: the dialog behind the Download button, the DownloadManager request
 * built from the resolved stream, the dialog's don't-show box, and the folder chooser, whose
 * choice is stored, shown in the dialog and kept when the chooser is left by Back. A shadow of
 * DownloadManager.Request lets downloads target any public folder.
 */
package com.welrador.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.welrador.apdlm.model.FileEntry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Installs LegacyStorageRequest for every test here, so the queued requests can name the Music
 * folder.
 */
@Config(shadows = DownloadTest.LegacyStorageRequest.class)
public class DownloadTest extends AppTestCase {

	/**
	 * On a device, an app that targets SDK 19 keeps legacy external storage, where any folder under
	 * it may take a download; Robolectric's request allows only the standard folders of later apps.
	 */
	@Implements(DownloadManager.Request.class)
	public static class LegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {
		@RealObject
		DownloadManager.Request request;

		@Implementation
		@Override
		protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
			// Creates the folder first, then sets the destination to folder/subPath, so the test
			// can compare it with a plain File.
			File folder = Environment.getExternalStoragePublicDirectory(dirType);
			folder.mkdirs();
			setDestinationFromBase(folder, subPath);
			return request;
		}
	}

	private MainActivity searchedSky() throws Exception {
		// After both searches run, the list holds the song service's result for this file, which
		// SearchTest shows is redirected and downloadable.
		song("live/Blue Sky.ogg", 100);
		return searched("sky");
	}

	private static void downloadAction(MainActivity activity) {
		// After both searches, row 0's action is Blue Sky's Download button.
		list(activity).getChildAt(0).findViewById(R.id.ddl_btnRowAction).performClick();
	}

	private static TextView dialogView(int id) {
		return (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(id);
	}

	private static DownloadManager downloads(Context context) {
		return (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
	}

	@Test
	public void downloadDialogQueuesTheResolvedFileAndItsBoxSkipsItNextTime() throws Exception {
		MainActivity activity = searchedSky();
		downloadAction(activity);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog opens with the song's name and the stored folder, which is Music when nothing
		// has been chosen.
		assertEquals("Blue Sky", dialogView(R.id.etSongName).getText().toString());
		assertEquals("Music", dialogView(R.id.etPath).getText().toString());
		dialogView(R.id.etSongName).setText("Sky One");
		((CheckBox) dialog.findViewById(R.id.chkDontShow)).setChecked(true);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs what the click posted, so the toast and the bubble's log line can be
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Downloading Sky One…", ShadowToast.getTextOfLatestToast());
		assertTrue(logged("Appnext", "showBubble APPNEXT_BUBBLE_APP_ID in com.welrador.playback"));
		// The second download starts before the first one's task has run.
		downloadAction(activity);
		// The latest dialog is still the first one, so the second click went straight to
		// downloading.
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
		// Running the queued tasks lets each download resolve its link and queue its request, in
		// click order.
		runTasks();
		DownloadManager.Request request = shadowOf(downloads(activity)).getRequest(0);
		// The request fetches the address the redirect led to, not the stream from the search.
		assertEquals(FILES + "live/Blue%20Sky.ogg", shadowOf(request).getUri().toString());
		assertEquals("Sky One", shadowOf(request).getTitle());
		// The file is named from the typed name plus .mp3, even for an .ogg source, under the
		// public Music folder.
		assertEquals(new File(Environment.getExternalStoragePublicDirectory("Music"), "Sky One.mp3"), new File(shadowOf(request).getDestination().getPath()));
		// The second download keeps the song's own name, since no dialog offered to change it.
		assertEquals("Blue Sky", shadowOf(shadowOf(downloads(activity)).getRequest(1)).getTitle());
	}

	@Test
	public void chooserListsFoldersOnlyAndItsChoiceIsStoredAndShown() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		new File(root, "Music/rock").mkdirs();
		new File(root, "Music/Pop").mkdirs();
		// A plain file next to the folders checks that the chooser lists folders only.
		new File(root, "Music/song.mp3").createNewFile();
		MainActivity activity = searchedSky();
		downloadAction(activity);
		dialogView(R.id.etPath).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The chooser starts in the stored folder, Music, given as a full path under external
		// storage.
		assertEquals(root + "/Music", intent.getStringExtra("StartDir"));
		FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, intent).setup().get();
		ListView folders = (ListView) chooser.findViewById(R.id.fileChooserView);
		shadowOf(folders).populateItems();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < folders.getAdapter().getCount(); i++) {
			names.add(((FileEntry) folders.getAdapter().getItem(i)).getName());
		}
		// The parent entry comes first, then the folders ignoring case, each with a trailing
		// slash; song.mp3 is absent.
		assertEquals(Arrays.asList("..", "Pop/", "rock/"), names);
		// Item 2 is rock/; Submit then returns that folder.
		shadowOf(folders).performItemClick(2);
		chooser.findViewById(R.id.fileChooserSubmit).performClick();
		// The chooser's result intent is handed to the waiting activity as the system would
		// deliver it.
		shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
		// The choice is stored as a full path, unlike the relative default.
		assertEquals(root + "/Music/rock", MediaUtils.getDownloadFolderRaw(activity));
		assertEquals(root + "/Music/rock", dialogView(R.id.etPath).getText().toString());
		// The same choice reaches a MainActivity recreated while the chooser was open.
		start().onActivityResult(1, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
		// The latest dialog, built by the new activity, still carries the song's name and shows
		// the chosen folder.
		assertEquals("Blue Sky", dialogView(R.id.etSongName).getText().toString());
		assertEquals(root + "/Music/rock", dialogView(R.id.etPath).getText().toString());
	}

	@Test
	public void chooserLeftByBackKeepsTheStoredFolder() throws Exception {
		MainActivity activity = searchedSky();
		// A relative folder is stored; the chooser opens it under external storage.
		MediaUtils.setDownloadFolder(activity, "Podcasts");
		File podcasts = new File(Environment.getExternalStorageDirectory(), "Podcasts");
		new File(podcasts, "news").mkdirs();
		downloadAction(activity);
		dialogView(R.id.etPath).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, intent).setup().get();
		ListView folders = (ListView) chooser.findViewById(R.id.fileChooserView);
		shadowOf(folders).populateItems();
		// Item 1, after the parent entry, is news/; clicking it enters that folder.
		shadowOf(folders).performItemClick(1);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first Back goes up one folder instead of closing the chooser, as the title shows.
		chooser.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("Current Dir: " + podcasts, chooser.getTitle().toString());
		assertFalse(chooser.isFinishing());
		// The second Back, at the starting folder, finishes the chooser.
		chooser.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(chooser.isFinishing());
		// Whatever result the chooser left is delivered, and the stored relative folder must
		// survive it unchanged.
		shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
		assertEquals("Podcasts", MediaUtils.getDownloadFolderRaw(activity));
		assertEquals("Podcasts", dialogView(R.id.etPath).getText().toString());
	}
}
