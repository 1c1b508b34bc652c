package com.appnext.appnextsdk;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Appnext ad SDK, which no registry serves: it shows no ad, it only writes to
 * the log that a bubble was asked for, and for which app id.
 */
public class Appnext {
	private final Context context;
	private String appId;

	public Appnext(Context context) {
		this.context = context;
	}

	public void setAppID(String appId) {
		this.appId = appId;
	}

	public void showBubble() {
		Log.i("Appnext", "showBubble " + appId + " in " + context.getPackageName());
	}
}
