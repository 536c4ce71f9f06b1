/*
 * Keeps a single static Volley queue that MyApplication.onCreate creates through init;
 * getRequestQueue returns null before that, and a second init replaces the queue.
 */
package com.solvalia.solvalia.model;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one Volley queue of the app, set up by the application at start.
 */
public class RequestManager {
	private static RequestQueue mRequestQueue;

	private RequestManager() {
	}

	public static void init(Context context) {
		mRequestQueue = Volley.newRequestQueue(context);
	}

	public static RequestQueue getRequestQueue() {
		return mRequestQueue;
	}
}
