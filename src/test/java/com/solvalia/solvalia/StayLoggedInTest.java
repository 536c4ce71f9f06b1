/*
 * Checks that logging in stores the email, the password and the "email_pwd" provider in the
 * default shared preferences, and that a fresh launcher logs that saved account in again. To act
 * like a new start, reflection sets MPUser's static mInstance to null, so getInstance gives a
 * logged-out user. The test waits for the second launcher's request before checking the user and
 * the menu greeting.
 */
package com.solvalia.solvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.solvalia.solvalia.api.MPUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class StayLoggedInTest extends RunningApp {

    @Test
    public void savedLoginLogsInAgainAtStart() throws Exception {
        // a login saves it
        MPPreSearchActivity home = start(MPPreSearchActivity.class);
        logIn(home, "driver@solvalia.test", "driver123");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertEquals("driver@solvalia.test", prefs.getString("login", null));
        assertEquals("driver123", prefs.getString("pwd", null));
        assertEquals("email_pwd", prefs.getString("provider", null));

        // the app starts again with no user in memory: the launcher logs the saved one in
        Field user = MPUser.class.getDeclaredField("mInstance");
        // setAccessible lets the test write the field whatever its access modifier; a static field
        // takes null as its target object on the next line.
        user.setAccessible(true);
        user.set(null, null);
        // Proves the reset took effect; without it, the later logged-in check could pass on the
        // old user and prove nothing.
        assertTrue(!MPUser.getInstance().isLoggedIn());
        MPPreSearchActivity again = start(MPPreSearchActivity.class);
        // The automatic login runs as a request, so the user is checked only after getReqInProcess
        // turns false.
        waitFor(() -> !again.getReqInProcess());
        assertTrue(MPUser.getInstance().isLoggedIn());
        assertEquals("driver@solvalia.test", MPUser.getInstance().getEmail());
        assertEquals("Hi Daniel!", ((TextView) again.findViewById(R.id.ml_hoi)).getText().toString());
    }
}
