// Stand-in for Google Play services analytics: a tracker the app gives a screen name and sends hits to.
// Nothing leaves the device: each hit is logged with Log.i under the tag "Tracker", in one log call
// holding the tracker name, the screen name and the hit's fields.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

	private final String name;
	private String screenName;

	Tracker(String name) {
		this.name = name;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> hit) {
		Log.i("Tracker", "tracker=" + name + " screen=" + screenName + " hit=" + hit);
	}
}
