// Stand-in for the Facebook SDK 3 "me" request: answers with the test user when the session is
// open (else null), later on the main thread as the real request answers asynchronously.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.HashMap;
import java.util.Map;

public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session session;
    private final GraphUserCallback callback;

    private Request(Session session, GraphUserCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    /**
     * No network call is made: the user comes from Session's test fields, and the Response holds
     * no error even when the user is null, unlike a failed SDK request.
     */
    public void executeAsync() {
        final GraphUser user = (session != null && session.isOpened() && Session.hasTestUser())
                ? new TestGraphUser() : null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(user, new Response());
                }
            }
        });
    }

    private static class TestGraphUser implements GraphUser {

        private final Map<String, Object> map = new HashMap<String, Object>();

        TestGraphUser() {
            map.put("id", Session.testId);
            map.put("first_name", orEmpty(Session.testFirstName));
            map.put("last_name", orEmpty(Session.testLastName));
            // An email or gender the user does not share is left out, as the SDK leaves it.
            if (Session.testEmail != null) map.put("email", Session.testEmail);
            if (Session.testGender != null) map.put("gender", Session.testGender);
        }

        private static String orEmpty(String s) {
            return s == null ? "" : s;
        }

        @Override
        public String getId() {
            return (String) map.get("id");
        }

        @Override
        public String getFirstName() {
            return (String) map.get("first_name");
        }

        @Override
        public String getLastName() {
            return (String) map.get("last_name");
        }

        @Override
        public Map<String, Object> asMap() {
            return map;
        }
    }
}
