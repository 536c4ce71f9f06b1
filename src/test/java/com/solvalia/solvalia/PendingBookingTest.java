/*
 * Runs a two-user flow over on-request bookings. The driver books spot "1" through the search and
 * booking screens, and spot "4" directly through book. The owner then accepts the first and
 * refuses the second from the pending list. Finally the driver sees one confirmed and one refused
 * booking, plus matching notifications. homeAs switches users in the same app by logging out
 * through the side menu when someone is logged in, then logging in again.
 */
package com.solvalia.solvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solvalia.application.MyApplication;
import com.solvalia.solvalia.api.MPFilterSearch;
import com.solvalia.solvalia.api.MPTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;


@RunWith(RobolectricTestRunner.class)
public class PendingBookingTest extends RunningApp {

    /** The driver asks for the owner's on-request spots; the owner accepts one, refuses the other; the driver sees it. */
    @Test
    public void ownerAcceptsOneRequestAndRefusesAnother() {
        MPPreSearchActivity home = homeAs("driver@solvalia.test", "driver123");
        searchFor(home, "Gare de Lyon");
        MPSearchActivity results = next(home, MPSearchActivity.class);
        // Linear scan of the search results held by MPFilterSearch for the spot whose id is "1".
        // If no result matches, get throws IndexOutOfBoundsException and the test fails.
        int i = 0;
        while (!"1".equals(MPTools.getParkingIdFromDictionnary(MPFilterSearch.getInstance().getListParkings().get(i)))) {
            i++;
        }
        results.goToDetail(i); // the row's tap
        MPDetailParkingActivity detail = next(results, MPDetailParkingActivity.class);
        detail.findViewById(R.id.bt_book).performClick();
        MPBookingActivity form = next(detail, MPBookingActivity.class);
        waitFor(() -> ((Spinner) form.findViewById(R.id.payment)).getAdapter() != null);
        form.findViewById(R.id.bt_book).performClick();
        waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
        MPBookingCompleteActivity done = next(form, MPBookingCompleteActivity.class);
        // The completion screen for this spot shows the explanation string named here and the
        // owner's first and last names on two lines.
        assertEquals(done.getString(R.string.MPBookingCompleteActivity_bcnib), text(done, R.id.explain_ib));
        assertEquals("Olivia\nMartin", text(done, R.id.user_name));

        // The second request reuses the search's start time and lasts four hours: from plus 4 ×
        // 3,600,000 ms.
        long from = MPFilterSearch.getInstance().getFrom().getTime();
        book("4", from, from + 4 * 3600_000L); // and a request for the spot in Rue Cler

        // The owner can log in only after homeAs has logged the driver out through the side menu.
        MPPreSearchActivity ownerHome = homeAs("owner@solvalia.test", "owner123");
        ownerHome.findViewById(R.id.ml_ct_pending).performClick();
        MPPendingBookingActivity pending = next(ownerHome, MPPendingBookingActivity.class);
        ListView rows = (ListView) pending.findViewById(R.id.list_bookings);
        waitFor(() -> rows.getAdapter() != null);
        // Two requests are pending, one from the booking form and one from book. The first row is
        // the spot booked through the form.
        assertEquals(2, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("12 Rue de Bercy, 75012 Paris\nParis", text(row, R.id.rlp_address));
        assertEquals("24 €", text(row, R.id.rlp_price)); // booked without a promo code
        // "no" in the confirm dialog keeps the request
        row.findViewById(R.id.bt_confirm).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        row.findViewById(R.id.bt_confirm).performClick();
        // while the service answers, the other row's refuse is tapped: the row accepted goes away
        synchronized (server) {
            ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling the main looper runs the work posted by the positive click before the second
            // row is touched.
            shadowOf(Looper.getMainLooper()).idle();
            rows.getAdapter().getView(1, null, rows).findViewById(R.id.bt_refuse).performClick();
        }
        // Once the accept has completed, only the Rue Cler request remains, now at position 0.
        waitFor(() -> rows.getAdapter().getCount() == 1);
        row = rows.getAdapter().getView(0, null, rows);
        assertEquals("7 Rue Cler, 75007 Paris\nParis", text(row, R.id.rlp_address));
        row.findViewById(R.id.bt_refuse).performClick();
        // The remaining row's refuse opens a dialog with the refuse title, and its positive button
        // sends the refusal.
        AlertDialog refuse = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(pending.getString(R.string.MPPendingBookingActivity_titleRefuseBooking), shadowOf(refuse).getTitle().toString());
        refuse.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With no pending requests left, the screen shows no_booking and hides the list.
        waitFor(() -> pending.findViewById(R.id.no_booking).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, rows.getVisibility());

        // the driver: one booking confirmed, one refused, and notifications say so
        MPPreSearchActivity driverHome = homeAs("driver@solvalia.test", "driver123");
        driverHome.findViewById(R.id.ml_ct_booking).performClick();
        MPBookingListActivity bookings = next(driverHome, MPBookingListActivity.class);
        ListView list = (ListView) bookings.findViewById(R.id.list_bookings);
        waitFor(() -> list.getAdapter() != null);
        // The driver's bookings are listed with the accepted one first and the refused one second.
        View accepted = list.getAdapter().getView(0, null, list);
        assertEquals("12 Rue de Bercy, 75012 Paris\nParis", text(accepted, R.id.rlp_address));
        assertEquals("CONFIRMED", text(accepted, R.id.status));
        assertEquals("REFUSED", text(list.getAdapter().getView(1, null, list), R.id.status));
        driverHome.findViewById(R.id.ml_ct_notification).performClick();
        MPNotificationListActivity notifications = next(driverHome, MPNotificationListActivity.class);
        ListView notes = (ListView) notifications.findViewById(R.id.list_notifications);
        waitFor(() -> notes.getAdapter() != null);
        // The two newest notifications are joined and checked with contains, so their relative
        // order does not matter. The joined text is also the assertion's failure message.
        String newest = text(notes.getAdapter().getView(0, null, notes), R.id.notif_toto)
                + "\n" + text(notes.getAdapter().getView(1, null, notes), R.id.notif_toto);
        assertTrue(newest, newest.contains("at 12 Rue de Bercy, 75012 Paris has been accepted by the owner."));
        assertTrue(newest, newest.contains("at 7 Rue Cler, 75007 Paris has been refused by the owner."));
    }

    /** The home screen, this user logged in through the side menu (the last one logged out), no review form. */
    private static MPPreSearchActivity homeAs(String email, String pwd) {
        // Stamping lastReview with the current time keeps the review form away, so the side menu
        // and the login can be used at once.
        MyApplication.getAppContext().getSharedPreferences(MyApplication.preference, Context.MODE_PRIVATE)
                .edit().putLong("lastReview", System.currentTimeMillis()).commit();
        MPPreSearchActivity home = start(MPPreSearchActivity.class);
        // The logout entry is clicked only when it exists, so the first call also works with
        // nobody logged in.
        View logOut = home.findViewById(R.id.ml_not_you);
        if (logOut != null) {
            logOut.performClick();
        }
        logIn(home, email, pwd);
        return home;
    }

    /** The text of view id, in a screen or a row. */
    private static String text(Object in, int id) {
        return ((TextView) (in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id))).getText().toString();
    }
}
