/*
 * Runs the sign-up form end to end under Robolectric, on top of the helpers that RunningApp
 * supplies. The first test follows the whole path. It opens the form from the home screen's
 * right-hand menu, fills the fields and gets the phone number from the phone screen. It then
 * submits and checks the logged-in user and the saved login and password. The second test submits
 * the form three times: once empty, once with bad fields, once with an email the service refuses.
 * It checks the exact alert each time.
 */
package com.solvalia.solvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.solvalia.application.MyApplication;
import com.solvalia.solvalia.api.MPUser;
import com.special.ResideMenu.ResideMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CreateAccountTest extends RunningApp {

    /**
     * Reads the message of the most recent alert dialog, so it always shows the last alert raised,
     * even when an earlier one is still open.
     */
    private static String alertText() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Sets the five text fields in form order. The phone is not among them because it arrives
     * through the phone screen or the application.
     */
    private static void fill(MPCreateUserActivity create, String first, String last, String email, String pwd, String conf) {
        ((EditText) create.findViewById(R.id.firstname)).setText(first);
        ((EditText) create.findViewById(R.id.lastname)).setText(last);
        ((EditText) create.findViewById(R.id.email)).setText(email);
        ((EditText) create.findViewById(R.id.password)).setText(pwd);
        ((EditText) create.findViewById(R.id.conf_pwd)).setText(conf);
    }

    @Test
    public void createAccountFromMenuLogsIn() {
        MPPreSearchActivity home = start(MPPreSearchActivity.class);
        // The create-account entry lives in the side menu, so the menu must be open before the
        // click reaches it.
        home.getResideMenu().openMenu(ResideMenu.DIRECTION_RIGHT);
        home.findViewById(R.id.mnl_create).performClick();
        // Builds the form from the very intent the home screen fired, so any extras the click put
        // on it reach the new activity.
        ActivityController<MPCreateUserActivity> ctl = Robolectric.buildActivity(MPCreateUserActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        MPCreateUserActivity create = ctl.get();
        // This radio button is what later makes the user's gender read "ms".
        create.findViewById(R.id.radio_ms).performClick();
        fill(create, "Nina", "Stone", "nina+parking@mail.test", "rose&lys", "rose&lys");

        // the phone field opens the phone screen; the number comes back in the form
        create.findViewById(R.id.phone).requestFocus();
        // Focusing the phone field alone must start the phone screen; the helper then picks up
        // that started screen.
        MPPhoneActivity phone = next(create, MPPhoneActivity.class);
        ListView countries = (ListView) phone.findViewById(R.id.list_country);
        // Position 0 in the country list supplies the "+33" prefix that later shows before the
        // typed number.
        countries.performItemClick(null, 0, 0);
        ((EditText) phone.findViewById(R.id.phone)).setText("698765432");
        phone.findViewById(R.id.bt_set_phone).performClick();
        assertTrue(phone.isFinishing());
        // Pausing and resuming the form stands in for coming back from the phone screen before the
        // field is read.
        ctl.pause().resume();
        assertEquals("+33 698765432", ((EditText) create.findViewById(R.id.phone)).getText().toString());

        create.findViewById(R.id.bt_signup).performClick();
        // Sign-up goes through the service asynchronously, so the test waits until the form closes
        // itself on success.
        waitFor(() -> create.isFinishing());
        MPUser me = MPUser.getInstance();
        assertTrue(me.isLoggedIn());
        assertEquals("Nina", me.getFirstName());
        assertEquals("Stone", me.getLastName());
        assertEquals("ms", me.getSexe());
        assertEquals("+33 698765432", me.getFullPhoneNumber());
        // The form saves the login and password in the default shared preferences, where a later
        // automatic login can read them.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(create);
        assertEquals("nina+parking@mail.test", prefs.getString("login", null));
        assertEquals("rose&lys", prefs.getString("pwd", null));
    }

    @Test
    public void eachMissingOrWrongFieldIsListed() {
        MPCreateUserActivity create = start(MPCreateUserActivity.class);
        // Expected message for an empty form: one line per problem, in field order, each followed
        // by a newline, the last one included.
        String all = create.getString(R.string.no_firstname) + "\n" + create.getString(R.string.no_lastname) + "\n"
                + create.getString(R.string.no_email) + "\n" + create.getString(R.string.no_password) + "\n"
                + create.getString(R.string.no_conf_pwd) + "\n" + create.getString(R.string.no_phone) + "\n";
        create.findViewById(R.id.bt_signup).performClick();
        assertEquals(all, alertText());

        // invalid email and a confirmation that differs: only those two
        ((MyApplication) create.getApplication()).setCCandPhone("+33", "698765432");
        // The country code and number were set straight on the application just before this, so
        // the phone message drops out. Only the rejected email and the differing confirmation
        // stay, as the next assertion checks.
        fill(create, "Nina", "Stone", "nina@mail", "secret1", "secret2");
        create.findViewById(R.id.bt_signup).performClick();
        assertEquals(create.getString(R.string.no_email) + "\n" + create.getString(R.string.no_conf_pwd) + "\n", alertText());

        // a complete form whose email is taken: the service's refusal, still logged out
        fill(create, "Nina", "Stone", "driver@solvalia.test", "secret1", "secret1");
        create.findViewById(R.id.bt_signup).performClick();
        // The service's refusal comes back asynchronously, so the test waits for its text. The
        // alert is then the generic failure string, a space, and the service's own message.
        waitFor(() -> alertText().contains("already"));
        assertEquals(create.getString(R.string.ws_success_false) + " This email address is already used by another account.", alertText());
        assertFalse(MPUser.getInstance().isLoggedIn());
        assertFalse(create.isFinishing());
    }
}
