/*
 * Checks the home screen's side menu in both login states. The menu is opened through options item
 * 0; each entry is tapped and the short class name of the intent it starts is compared. The
 * contact and phone entries go through a confirmation dialog, whose positive button yields a mail
 * chooser or a dial intent. The logged-in test ends by logging out and checks that the menu goes
 * back to its logged-out entries.
 */
package com.solvalia.solvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SideMenuTest extends RunningApp {

    private static void openMenu(MPPreSearchActivity screen) {
        // Options item 0 opens the menu, and the assertion makes sure it did before entries are
        // tapped.
        shadowOf(screen).clickMenuItem(0);
        assertTrue(screen.getResideMenu().isOpened());
    }

    /** Taps the item and returns the class name of the screen it opened. */
    private static String tap(MPPreSearchActivity screen, int id) {
        screen.findViewById(id).performClick();
        // Consumes the recorded intent; the short name starts with a dot for classes in the app's
        // package, hence the ".MP..." expectations.
        return shadowOf(screen).getNextStartedActivity().getComponent().getShortClassName();
    }

    private static Intent answerYes(MPPreSearchActivity screen, int id) {
        screen.findViewById(id).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the button's handler, so the intent it starts is recorded before being read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void loggedOutMenuOffersLoginAndOpensItsScreens() {
        MPPreSearchActivity home = start(MPPreSearchActivity.class);
        openMenu(home);
        assertTrue(home.findViewById(R.id.mnl_logme).isShown());
        assertTrue(home.findViewById(R.id.mnl_fb).isShown());
        assertTrue(home.findViewById(R.id.mnl_google).isShown());
        // findViewById returns null, so the logged-in greeting is not in the menu at all rather
        // than merely hidden.
        assertNull(home.findViewById(R.id.ml_hoi));
        assertEquals(".MPResetPwdActivity", tap(home, R.id.mnl_pwd_forgotten));
        // Tapping an entry also closes the menu.
        assertFalse(home.getResideMenu().isOpened());
        assertEquals(".MPCreateUserActivity", tap(home, R.id.mnl_create));
        assertEquals(".MPHowToActivity", tap(home, R.id.mnl_how));
        assertEquals(".MPTermsActivity", tap(home, R.id.mnl_terms));

        Intent mail = answerYes(home, R.id.mnl_contact);
        // The mail intent is a chooser; the actual send intent travels in EXTRA_INTENT.
        Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("contact@solvalia.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Intent dial = answerYes(home, R.id.mnl_phone);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The scheme-specific part of the dial URI is the bare number.
        assertEquals("+33184880000", dial.getData().getSchemeSpecificPart());
    }

    @Test
    public void loggedInMenuGreetsTheUserAndOpensItsScreens() {
        MPPreSearchActivity home = start(MPPreSearchActivity.class);
        logIn(home, "driver@solvalia.test", "driver123");
        openMenu(home);
        // The greeting is built from the logged-in user's first name.
        assertEquals("Hi Daniel!", ((TextView) home.findViewById(R.id.ml_hoi)).getText().toString());
        assertNull(home.findViewById(R.id.mnl_logme));
        assertEquals(".MPBookingListActivity", tap(home, R.id.ml_ct_booking));
        assertEquals(".MPUpdateUserActivity", tap(home, R.id.ml_ct_profile));
        assertEquals(".MPPaymentsActivity", tap(home, R.id.ml_ct_payment));
        assertEquals(".MPPendingBookingActivity", tap(home, R.id.ml_ct_pending));
        assertEquals(".MPNotificationListActivity", tap(home, R.id.ml_ct_notification));
        home.findViewById(R.id.ml_ct_spot).performClick();
        Intent addSpot = shadowOf(home).getNextStartedActivity();
        assertEquals(".MPAddSpotActivity", addSpot.getComponent().getShortClassName());
        // The add-spot URL is built on the server base, so the web page comes from the test
        // server.
        assertEquals(server.base() + "/webview/en/carpark/add", addSpot.getStringExtra("url"));
        assertEquals(".MPTermsActivity", tap(home, R.id.mnl_terms));

        openMenu(home);
        // The logout entry closes the menu and clears the stored login preference.
        home.findViewById(R.id.ml_not_you).performClick();
        assertFalse(home.getResideMenu().isOpened());
        assertNull(PreferenceManager.getDefaultSharedPreferences(home).getString("login", null));
        openMenu(home);
        assertTrue(home.findViewById(R.id.mnl_logme).isShown());
    }
}
