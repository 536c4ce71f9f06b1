/*
 * Covers the phone screen in three ways. First, the booking form's phone is edited through it.
 * Second, the country rows are checked for their titles and flags, a prefix is checked when Enter
 * is pressed, and the number is checked when it is set. Third, the flags are checked under a
 * Turkish locale. The booking form is built by hand with an ActivityController, so a pause and
 * resume after the phone screen closes shows the updated number. MyApplication then holds that
 * number in a spaced form and a compact form.
 */
package com.solvalia.solvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvalia.application.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PhoneTest extends RunningApp {

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Sets the raw prefix text, then dispatches an Enter key-down, which makes the screen check
     * and rewrite the prefix. For example, "44" becomes "+44" and "999" is cleared.
     */
    private static void typePrefix(MPPhoneActivity phone, String cc) {
        EditText iso = (EditText) phone.findViewById(R.id.cc);
        iso.setText(cc);
        iso.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void bookingPhoneChangedOnPhoneScreen() {
        MPPreSearchActivity home = start(MPPreSearchActivity.class);
        logIn(home, "driver@solvalia.test", "driver123");
        searchFor(home, "Gare de Lyon");
        MPSearchActivity results = next(home, MPSearchActivity.class);
        results.goToDetail(0);
        MPDetailParkingActivity detail = next(results, MPDetailParkingActivity.class);
        detail.findViewById(R.id.bt_book).performClick();
        ActivityController<MPBookingActivity> ctl = Robolectric.buildActivity(MPBookingActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup();
        MPBookingActivity booking = ctl.get();
        EditText field = (EditText) booking.findViewById(R.id.phone);
        // The form starts with the logged-in driver's number, written as prefix, space, local
        // part.
        assertEquals("+33 612345678", field.getText().toString());

        // Focusing the phone field, rather than clicking it, is what opens the phone screen.
        field.requestFocus();
        MPPhoneActivity phone = next(booking, MPPhoneActivity.class);
        // The stored number is split at the space: "+33" goes to the prefix field and the rest to
        // the number field.
        assertEquals("+33", text(phone.getWindow().getDecorView(), R.id.cc));
        assertEquals("612345678", text(phone.getWindow().getDecorView(), R.id.phone));
        typePrefix(phone, "44");
        assertEquals("+44", text(phone.getWindow().getDecorView(), R.id.cc));
        ((EditText) phone.findViewById(R.id.phone)).setText("7700900123");
        phone.findViewById(R.id.bt_set_phone).performClick();
        assertTrue(phone.isFinishing());

        // After the pause and resume the form shows the spaced "+44 7700900123", while getWSPhone
        // holds the same number without the space.
        ctl.pause().resume();
        assertEquals("+44 7700900123", field.getText().toString());
        assertEquals("+447700900123", ((MyApplication) booking.getApplication()).getWSPhone());
    }

    @Test
    public void countryRowsAndPrefixChecks() {
        MPPhoneActivity phone = start(MPPhoneActivity.class);
        ListView list = (ListView) phone.findViewById(R.id.list_country);
        // Seven countries are listed. Rows 1 and 6 are checked for their "Name (+code)" title and
        // for the flag drawable resource they were created from.
        assertEquals(7, list.getAdapter().getCount());
        View belgium = list.getAdapter().getView(1, null, list);
        assertEquals("Belgium (+32)", text(belgium, R.id.country_title));
        assertEquals(R.drawable.be, shadowOf(((ImageView) belgium.findViewById(R.id.country_flag)).getDrawable()).getCreatedFromResId());
        View italy = list.getAdapter().getView(6, null, list);
        assertEquals("Italy (+39)", text(italy, R.id.country_title));
        assertEquals(R.drawable.it, shadowOf(((ImageView) italy.findViewById(R.id.country_flag)).getDrawable()).getCreatedFromResId());

        // a row picks its prefix
        list.performItemClick(null, 2, 2);
        assertEquals("+41", text(phone.getWindow().getDecorView(), R.id.cc));

        // an unknown prefix is cleared with an alert, and the number can't be set without one
        typePrefix(phone, "999");
        // An unknown prefix is emptied, and the phone alert's description string is shown.
        assertEquals("", text(phone.getWindow().getDecorView(), R.id.cc));
        assertEquals(phone.getString(R.string.alert_phone_description),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((EditText) phone.findViewById(R.id.phone)).setText("612345678");
        phone.findViewById(R.id.bt_set_phone).performClick();
        // With the prefix empty, a valid-looking number is still not accepted, and the screen
        // stays open.
        assertFalse(phone.isFinishing());

        // "33" becomes "+33"; an invalid number is still refused
        typePrefix(phone, "33");
        assertEquals("+33", text(phone.getWindow().getDecorView(), R.id.cc));
        ((EditText) phone.findViewById(R.id.phone)).setText("call me");
        phone.findViewById(R.id.bt_set_phone).performClick();
        assertFalse(phone.isFinishing());
        MyApplication app = (MyApplication) phone.getApplication();
        // Refused attempts leave getFullPhone empty. Only the valid set below stores "+33
        // 612345678" and finishes the screen.
        assertEquals("", app.getFullPhone());

        ((EditText) phone.findViewById(R.id.phone)).setText("612345678");
        phone.findViewById(R.id.bt_set_phone).performClick();
        assertTrue(phone.isFinishing());
        assertEquals("+33 612345678", app.getFullPhone());
    }

    @Test
    @Config(qualifiers = "tr")
    public void countryFlagsUnderTurkishLocale() {
        MPPhoneActivity phone = start(MPPhoneActivity.class);
        ListView list = (ListView) phone.findViewById(R.id.list_country);
        View italy = list.getAdapter().getView(6, null, list);
        assertEquals(R.drawable.it, shadowOf(((ImageView) italy.findViewById(R.id.country_flag)).getDrawable()).getCreatedFromResId());
    }
}
