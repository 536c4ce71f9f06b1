// Stand-in for Google Play services analytics: hands the app's Application its named trackers.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

	private static GoogleAnalytics instance;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public Tracker newTracker(String trackerName) {
		return new Tracker(trackerName);
	}
}
