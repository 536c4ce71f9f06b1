// Stand-in for the Facebook SDK 3 session: there is no Facebook account here, so a session opens
// only for the user a test sets with setTestUser, and every change is reported to the status
// callbacks of the resumed UiLifecycleHelpers.
package com.facebook;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session activeSession;

    // The user a sign-in gives, set by tests only (null: sign-in fails).
    static String testId;
    static String testFirstName;
    static String testLastName;
    static String testEmail;
    static String testGender;

    private SessionState state = SessionState.CREATED;
    private String accessToken;

    private Session() {
    }

    /** Test hook: the user the next sign-in gives. */
    public static void setTestUser(String id, String firstName, String lastName, String email, String gender) {
        testId = id;
        testFirstName = firstName;
        testLastName = lastName;
        testEmail = email;
        testGender = gender;
    }

    /** Test hook: no user any more (sign-in fails) and no active session. */
    public static void clearTestUser() {
        testId = null;
        testFirstName = null;
        testLastName = null;
        testEmail = null;
        testGender = null;
        activeSession = null;
    }

    static boolean hasTestUser() {
        return testId != null;
    }

    /** Called by LoginButton: signs the test user in, or fails without one. */
    public static Session openActiveSession() {
        // Opens or fails at once, with no login screen and without the activity or callback the
        // SDK's openActiveSession takes.
        Session session = new Session();
        activeSession = session;
        if (hasTestUser()) {
            session.state = SessionState.OPENED;
            // A fixed token built from the test id, never one issued by Facebook.
            session.accessToken = "fb-token-" + testId;
            UiLifecycleHelper.notifyResumed(session, SessionState.OPENED, null);
        } else {
            session.state = SessionState.CLOSED_LOGIN_FAILED;
            UiLifecycleHelper.notifyResumed(session, SessionState.CLOSED_LOGIN_FAILED,
                    new Exception("Facebook login failed: no account"));
        }
        return session;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void closeAndClearTokenInformation() {
        accessToken = null;
        if (state == SessionState.CLOSED) {
            return;
        }
        state = SessionState.CLOSED;
        UiLifecycleHelper.notifyResumed(this, SessionState.CLOSED, null);
    }
}
