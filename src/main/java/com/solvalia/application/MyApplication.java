/*
 * Sets up process-wide state at start and serves it to the rest of the app through static
 * accessors and public fields. onCreate stores the application context that getAppContext,
 * inTestMode and needToCheckForReview read, and creates the shared Volley queue in RequestManager,
 * so none of these may be used before it runs. The phone entered on one screen is kept in cc and
 * phone and read back formatted either for display or for the web service.
 */
package com.solvalia.application;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.solvalia.solvalia.R;
import com.solvalia.solvalia.api.MPTools;
import com.solvalia.solvalia.model.RequestManager;

import java.util.Date;
import java.util.HashMap;

/**
 * The application: keeps the application context, the request queue, the trackers and the phone
 * number being entered.
 */
public class MyApplication extends Application {

	/** Preferences file that holds "birth" and "lastReview". */
	public static String preference = "MyPreferences";

	public enum TrackerName {
		APP_TRACKER
	}

	/**
	 * Null until onCreate; every static helper below dereferences it.
	 */
	private static Context context;
	private HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
	private int pending = 0;

	/** Country code ("+33") and national number of the phone entered on MPPhoneActivity. */
	public String cc;
	public String phone;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		RequestManager.init(this);
		MPTools.getInstance().setRefresh(true);
	}

	public static Context getAppContext() {
		return context;
	}

	public static boolean inTestMode() {
		return context.getResources().getBoolean(R.bool.test_mode);
	}

	/** True unless a review was posted in the last 24 hours. */
	public static boolean needToCheckForReview() {
		// A missing key reads as 0, so for a user who never posted a review the difference is the
		// whole current epoch time, far above the 86,400,000 ms window, and the check is due.
		long lastReview = context.getSharedPreferences(preference, Context.MODE_PRIVATE).getLong("lastReview", 0);
		return new Date().getTime() - lastReview > 24 * 60 * 60 * 1000;
	}

	public synchronized Tracker getTracker(TrackerName trackerId) {
		// Synchronized so two threads can't both create a tracker for the same name; after the
		// first call the stored tracker is reused.
		if (!mTrackers.containsKey(trackerId)) {
			mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(trackerId.name()));
		}
		return mTrackers.get(trackerId);
	}

	public int getPending() {
		return pending;
	}

	public void setPending(int pending) {
		this.pending = pending;
	}

	public void setCCandPhone(String cc, String phone) {
		this.cc = cc;
		this.phone = phone;
	}

	/** "+33 612345678", or "" while either part is empty. */
	public String getFullPhone() {
		return (TextUtils.isEmpty(cc) || TextUtils.isEmpty(phone)) ? "" : cc + " " + phone;
	}

	/** The number as the web service takes it, "+33612345678", or "" while unset. */
	public String getWSPhone() {
		return getFullPhone().replace(" ", "");
	}
}
