/*
 * Writes analytics events to the log under the Tracker tag as "action: label"; init only logs that
 * it ran.
 */
package com.welrador.apdlm.analytics;

import android.util.Log;

/**
 * Stands in for the analytics service, which can't be had here: each event is written to the log.
 */
public class Tracker {
	private static final String TAG = "Tracker";

	public void init() {
		Log.i(TAG, "init");
	}

	public void sendEvent(String action, String label) {
		Log.i(TAG, action + ": " + label);
	}
}
