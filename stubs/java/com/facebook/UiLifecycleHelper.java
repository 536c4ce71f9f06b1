// Stand-in for the Facebook SDK 3 activity helper: while its activity is resumed (between onResume
// and onPause), its status callback hears every session change.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class UiLifecycleHelper {

    private static final List<UiLifecycleHelper> resumed = new ArrayList<UiLifecycleHelper>();

    private final Activity activity;
    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    static void notifyResumed(Session session, SessionState state, Exception exception) {
        for (UiLifecycleHelper helper : new ArrayList<UiLifecycleHelper>(resumed)) {
            if (helper.callback != null) {
                helper.callback.call(session, state, exception);
            }
        }
    }

    /**
     * Does nothing here; the SDK's helper sets up the active session and restores it from saved
     * state.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
        if (!resumed.contains(this)) {
            resumed.add(this);
        }
    }

    /**
     * Ignored here; the SDK's helper passes the result on to the active session.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onPause() {
        resumed.remove(this);
    }

    public void onDestroy() {
        resumed.remove(this);
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}
