/*
 * Robolectric tests of booking a spot from its detail screen. Each test reaches the booking form
 * through openSpot, which logs in a driver, searches for a place and opens the offer with a given
 * id. The tests then check the form, the promo code check, the booking result screen, the dialog
 * shown instead of the form for bookings over 100 €, and the messages shown when the service
 * refuses a code or a booking. Prices are asserted as the screens format them: whole euros without
 * decimals, others with two.
 */
package com.solvalia.solvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.solvalia.application.MyApplication;
import com.solvalia.solvalia.api.MPFilterSearch;
import com.solvalia.solvalia.api.MPTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookingTest extends RunningApp {

    @Test
    public void bookInstantSpotWithPromoCode() {
        MPBookingActivity form = form(openSpot("Gare de Lyon", "2"));
        MPFilterSearch filters = MPFilterSearch.getInstance();
        // The departure time shown is the one held in the shared filters.
        assertEquals(filters.formatedTime(filters.getTo()), text(form, R.id.to_hour));
        assertEquals("8 Boulevard Diderot, 75012 Paris", text(form, R.id.parking_address));
        assertEquals("30 €", text(form, R.id.parking_price)); // 24 h at 1.25 €
        // The phone shows as MyApplication.getFullPhone formats it: country code, a space, then
        // the number.
        assertEquals("+33 612345678", text(form, R.id.phone));
        assertEquals("XXXX-XXXX-XXXX-4242", ((Spinner) form.findViewById(R.id.payment)).getSelectedItem());

        ((EditText) form.findViewById(R.id.code)).setText("welcome");
        form.findViewById(R.id.bt_check).performClick();
        // The accepted code lowers the 30 € price to 27 €, and the field is then locked so the
        // code can't be changed.
        waitFor(() -> text(form, R.id.parking_price).equals("27 €"));
        assertFalse(form.findViewById(R.id.code).isEnabled());

        form.findViewById(R.id.bt_book).performClick();
        waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
        MPBookingCompleteActivity done = next(form, MPBookingCompleteActivity.class);
        assertEquals("27 €", text(done, R.id.price));
        assertEquals("Garages Durand", text(done, R.id.user_name));
        assertEquals("8 Boulevard Diderot, 75012 Paris\nParis", text(done, R.id.address));
        assertEquals(done.getString(R.string.MPBookingCompleteActivity_bcibaxible), text(done, R.id.explain_ib));
        // The access code must be exactly six digits.
        assertTrue(text(done, R.id.axible_code).matches("Access code: \\d{6}"));

        done.findViewById(R.id.bt_ok).performClick();
        // OK leads back to the home screen.
        assertEquals(MPPreSearchActivity.class.getName(), shadowOf(done).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void phoneOpeningShowsTheNumbers() {
        MPBookingActivity form = form(openSpot("Tour Eiffel", "3"));
        form.findViewById(R.id.bt_book).performClick();
        waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
        MPBookingCompleteActivity done = next(form, MPBookingCompleteActivity.class);
        assertEquals("Your booking is confirmed. To enter, call +33 1 84 60 10 01. To leave, call +33 1 84 60 10 02.",
                text(done, R.id.explain_ib));
        assertEquals(View.GONE, done.findViewById(R.id.axible_code).getVisibility());
        assertEquals("28.80 €", text(done, R.id.price)); // 24 h at 1.20 €, no promo code
    }

    @Test
    public void over100ShowsThe3dsLimitDialogInstead() {
        MPFilterSearch filters = MPFilterSearch.getInstance();
        // Moves departure to 26 hours after arrival, 26 × 3,600,000 = 93,600,000 ms, which takes
        // spot 5's price past 100 €.
        filters.setTo(new java.util.Date(filters.getFrom().getTime() + 26 * 3600_000L));
        MPDetailParkingActivity detail = openSpot("Gare de Lyon", "5");
        detail.findViewById(R.id.bt_book).performClick();
        // No booking form opens; the alert dialog takes its place.
        assertNull(shadowOf(detail).getNextStartedActivity());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Bookings over 100 € cannot be paid in the app."));
    }

    @Test
    public void refusedBookingsAreShownToTheUser() {
        // the same spot and stay opened twice
        MPDetailParkingActivity detail = openSpot("Gare de Lyon", "2");
        MPBookingActivity first = form(detail);
        MPBookingActivity second = form(detail);
        // a code the service does not know: refused, price unchanged, the field cleared so a booking does not send it
        EditText code = (EditText) second.findViewById(R.id.code);
        code.setText("NOPE");
        second.findViewById(R.id.bt_check).performClick();
        // Waits for the answer to the code check, which is shown as a toast.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("This promo code is not valid.", ShadowToast.getTextOfLatestToast());
        assertEquals("30 €", text(second, R.id.parking_price));
        assertTrue(code.isEnabled());
        assertEquals("", code.getText().toString());
        assertEquals(View.VISIBLE, second.findViewById(R.id.bt_check).getVisibility());

        // booked on the first form: the spot taken, the second booking is refused
        first.findViewById(R.id.bt_book).performClick();
        // Waits for the booking request to end rather than for a screen, since only the first
        // booking is expected to open one.
        waitFor(() -> !first.getReqInProcess());
        assertEquals(MPBookingCompleteActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        second.findViewById(R.id.bt_book).performClick();
        waitFor(() -> !second.getReqInProcess());
        // The toast joins a general failure sentence with the reason the service gave.
        assertEquals("Something went wrong. Please try again later. This spot is not free over the whole stay.",
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    /** Home, the driver logged in (no review form on the way), search for place, open the spot with this id. */
    private static MPDetailParkingActivity openSpot(String place, String id) {
        // Storing the current time as lastReview makes MyApplication.needToCheckForReview false
        // for the next 24 hours, so no review form interrupts the flow.
        MyApplication.getAppContext().getSharedPreferences(MyApplication.preference, Context.MODE_PRIVATE)
                .edit().putLong("lastReview", System.currentTimeMillis()).commit();
        MPPreSearchActivity home = start(MPPreSearchActivity.class);
        logIn(home, "driver@solvalia.test", "driver123");
        searchFor(home, place);
        MPSearchActivity results = next(home, MPSearchActivity.class);
        int i = 0;
        // Walks the result list to the offer with this id; the id must be among the results, or
        // the index runs past the end of the list.
        while (!id.equals(MPTools.getParkingIdFromDictionnary(MPFilterSearch.getInstance().getListParkings().get(i)))) {
            i++;
        }
        // i indexes the shared MPFilterSearch list that the results screen shows.
        results.goToDetail(i); // the row's tap
        return next(results, MPDetailParkingActivity.class);
    }

    /** Book on the spot's detail: the booking form, its cards loaded. */
    private static MPBookingActivity form(MPDetailParkingActivity detail) {
        detail.findViewById(R.id.bt_book).performClick();
        MPBookingActivity form = next(detail, MPBookingActivity.class);
        waitFor(() -> ((Spinner) form.findViewById(R.id.payment)).getAdapter() != null);
        return form;
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
