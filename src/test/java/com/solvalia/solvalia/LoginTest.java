/*
 * Tests logging in from the side menu and from the login screen. It checks that success saves the
 * login, the password and the "email_pwd" provider in the default shared preferences, and that the
 * menu greets the user by first name. It also checks that an empty field raises a local alert
 * without a request, and that a refused login saves nothing. The last test checks that the helper
 * login uses its arguments, not the menu's fields. Login is asynchronous, so each submit is
 * followed by a wait on the screen's request flag or on it finishing.
 */
package com.solvalia.solvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.solvalia.solvalia.api.MPUser;
import com.special.ResideMenu.ResideMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends RunningApp {

    /**
     * Message of the newest alert dialog, so earlier alerts never mask the one under test.
     */
    private static String alertText() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * The greeting text view inside the side menu.
     */
    private static String greeting(MPUserManager screen) {
        return ((TextView) screen.findViewById(R.id.ml_hoi)).getText().toString();
    }

    /**
     * Reads the same default shared preferences that the login screens write to.
     */
    private static SharedPreferences prefs(MPUserManager screen) {
        return PreferenceManager.getDefaultSharedPreferences(screen.getApplicationContext());
    }

    @Test
    public void menuLoginGreetsUserByFirstName() {
        MPPreSearchActivity home = start(MPPreSearchActivity.class);
        // The first options-menu item opens the side menu that holds the login fields.
        shadowOf(home).clickMenuItem(0);
        assertTrue(home.getResideMenu().isOpened());
        ((EditText) home.findViewById(R.id.mnl_login)).setText("driver@solvalia.test");
        ((EditText) home.findViewById(R.id.mnl_pwd)).setText("driver123");
        home.findViewById(R.id.mnl_logme).performClick();
        // The request flag is cleared when the login answer has been handled.
        waitFor(() -> !home.getReqInProcess());

        assertTrue(MPUser.getInstance().isLoggedIn());
        assertEquals("Hi Daniel!", greeting(home));
        // A successful login closes the menu.
        assertFalse(home.getResideMenu().isOpened());
        assertEquals("driver@solvalia.test", prefs(home).getString("login", null));
        assertEquals("driver123", prefs(home).getString("pwd", null));
        assertEquals("email_pwd", prefs(home).getString("provider", null));
    }

    @Test
    public void loginScreenFromBookLogsInAndMenuGreets() {
        // The detail is opened straight from an intent carrying the spot id "2", and it loads that
        // spot itself.
        ActivityController<MPDetailParkingActivity> detailCtl = Robolectric.buildActivity(MPDetailParkingActivity.class,
                new Intent().putExtra("parkingId", "2")).setup();
        MPDetailParkingActivity detail = detailCtl.get();
        waitFor(() -> !detail.getReqInProcess());
        detail.findViewById(R.id.bt_book).performClick();
        // Logged out, Book starts the login screen.
        MPLoginActivity login = next(detail, MPLoginActivity.class);
        // The detail is paused while the login screen is in front, so that the later resume
        // behaves like coming back to it.
        detailCtl.pause();

        ((EditText) login.findViewById(R.id.email)).setText("owner@solvalia.test");
        ((EditText) login.findViewById(R.id.password)).setText("owner123");
        // On success the login screen finishes itself, and the test waits for that.
        login.findViewById(R.id.bt_login).performClick();
        waitFor(() -> login.isFinishing());
        assertEquals("owner@solvalia.test", prefs(login).getString("login", null));

        // back on the detail: the menu is rebuilt on open and greets the user; the booking goes on
        detailCtl.resume();
        // The menu is rebuilt when it opens, so the greeting reflects the login made on the other
        // screen.
        detail.getResideMenu().openMenu(ResideMenu.DIRECTION_RIGHT);
        assertEquals("Hi Olivia!", greeting(detail));
        // Coming back logged in, the pending booking goes on to the booking screen.
        assertEquals(MPBookingActivity.class.getName(),
                shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedOrIncompleteLoginAlertsAndSavesNothing() {
        MPPreSearchActivity home = start(MPPreSearchActivity.class);
        // empty password: alert, no request
        ((EditText) home.findViewById(R.id.mnl_login)).setText("driver@solvalia.test");
        // With only the email filled, the check fails locally: an alert, and the request flag
        // stays false.
        home.findViewById(R.id.mnl_logme).performClick();
        assertEquals(home.getString(R.string.alert_login_description), alertText());
        assertFalse(home.getReqInProcess());

        // wrong password: the service's refusal, nothing saved, still logged out
        AlertDialog empty = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) home.findViewById(R.id.mnl_pwd)).setText("nope");
        home.findViewById(R.id.mnl_logme).performClick();
        waitFor(() -> !home.getReqInProcess());
        // A new dialog must appear. Without this, the earlier alert could satisfy the message
        // check.
        assertNotSame(empty, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(home.getString(R.string.ws_success_false) + " Wrong email or password.", alertText());
        assertFalse(MPUser.getInstance().isLoggedIn());
        // A refused login must leave no login or password stored.
        assertNull(prefs(home).getString("login", null));
        assertNull(prefs(home).getString("pwd", null));

        // the login screen checks its fields too
        MPLoginActivity login = start(MPLoginActivity.class);
        ((EditText) login.findViewById(R.id.password)).setText("driver123");
        // The login screen applies the same empty-field check, here with only the password filled.
        login.findViewById(R.id.bt_login).performClick();
        assertEquals(login.getString(R.string.alert_login_description), alertText());
        ((EditText) login.findViewById(R.id.email)).setText("driver@solvalia.test");
        ((EditText) login.findViewById(R.id.password)).setText("driver12");
        login.findViewById(R.id.bt_login).performClick();
        waitFor(() -> !login.getReqInProcess());
        assertEquals(login.getString(R.string.ws_success_false) + " Wrong email or password.", alertText());
        // After a refusal the login screen stays open for another try.
        assertFalse(login.isFinishing());
        assertNull(prefs(login).getString("login", null));
    }

    @Test
    public void logMeWithEmailPasswordUsesItsArguments() {
        MPPreSearchActivity home = start(MPPreSearchActivity.class);
        // the menu's fields stay empty: only the arguments carry the account
        logIn(home, "reviewer@solvalia.test", "reviewer123");
        // The menu's fields were never filled, so these values can only come from the helper's
        // arguments.
        assertTrue(MPUser.getInstance().isLoggedIn());
        assertEquals("reviewer@solvalia.test", MPUser.getInstance().getEmail());
        assertEquals("reviewer@solvalia.test", prefs(home).getString("login", null));
        assertEquals("reviewer123", prefs(home).getString("pwd", null));
        assertEquals("email_pwd", prefs(home).getString("provider", null));
    }
}
