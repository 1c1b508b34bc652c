package com.welrador.playback;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.EditTextPreference;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WebAndMenuTest extends AppTestCase {

	@Test
	public void webOnlyResultOpensItsPageInTheWebView() throws Exception {
		song("Blue Moon.mp3", 100);
		MainActivity activity = start();
		searchView(activity).setQuery("moon", true);
		runTask();
		list(activity).getChildAt(0).findViewById(R.id.ddl_btnRowAction).performClick();
		assertEquals("http://127.0.0.1:8737/page/Blue%20Moon.mp3", MainActivity.currentUrl);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		WebView view = (WebView) web.findViewById(R.id.vpdeo_vdd_webView);
		assertEquals(MainActivity.currentUrl, shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void menuStartsSettingsTheStorePageAndTheAppShare() {
		MainActivity activity = start();
		shadowOf(activity).clickMenuItem(R.id.ddl_mnuSettings);
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.ddl_mnuRate);
		Intent rate = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=com.welrador.playback", rate.getDataString());
		shadowOf(activity).clickMenuItem(R.id.ddl_mnuShare);
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(activity.getString(R.string.ddl_extra_text_share), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@SuppressWarnings("deprecation")
	@Test
	public void folderSetInSettingsIsTheDownloadFolder() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		EditTextPreference folder = (EditTextPreference) settings.findPreference("prefPathDownloadFolder");
		assertEquals("Music", folder.getText());
		folder.setText("Podcasts");
		assertEquals("Podcasts", MediaUtils.getDownloadFolder(settings));
	}
}
