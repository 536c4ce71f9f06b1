/*
 * Checks the notification list of a logged-in driver: three rows, newest first, each with its
 * message and optional link text. Each row's tap opens what it links to: a spot detail that can
 * then be booked, the booking list, or a booking detail. Every tap starts a new activity from the
 * same list screen, which is then picked up with next. A separate adapter-level test checks that a
 * reused row view drops the link text of an earlier row.
 */
package com.solvalia.solvalia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.solvalia.application.MyApplication;
import com.solvalia.solvalia.adapter.NotificationListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends RunningApp {

    @Test
    public void listsNotificationsAndOpensWhatEachLinksTo() {
        // Stamping lastReview with the current time keeps the home screen from opening its review
        // form, so the next started activity is the one the test taps for.
        MyApplication.getAppContext().getSharedPreferences(MyApplication.preference, Context.MODE_PRIVATE)
                .edit().putLong("lastReview", System.currentTimeMillis()).commit();
        MPPreSearchActivity home = start(MPPreSearchActivity.class);
        logIn(home, "driver@solvalia.test", "driver123");
        home.findViewById(R.id.ml_ct_notification).performClick();
        MPNotificationListActivity screen = next(home, MPNotificationListActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.list_notifications);
        // The adapter is set only once the notifications have arrived from the service, so the
        // rows are counted only after it is non-null.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount());
        // newest first
        View spotRow = list.getAdapter().getView(0, null, list);
        assertEquals("A new spot is available near Gare de Lyon.", text(spotRow, R.id.notif_toto));
        assertEquals("See the spot", text(spotRow, R.id.notif_txt));
        assertEquals("Find all your upcoming bookings in your list.", text(list.getAdapter().getView(1, null, list), R.id.notif_toto));

        // a spot
        list.performItemClick(spotRow, 0, 0);
        MPDetailParkingActivity spot = next(screen, MPDetailParkingActivity.class);
        waitFor(() -> !spot.getReqInProcess());
        assertEquals("12 Rue de Bercy, 75012 Paris", text(spot, R.id.parking_address));
        // booked from there, with no search done: that spot
        spot.findViewById(R.id.bt_book).performClick();
        MPBookingActivity form = next(spot, MPBookingActivity.class);
        assertEquals("12 Rue de Bercy, 75012 Paris", text(form, R.id.parking_address));
        // The booking button is pressed only once the payment spinner has its adapter, that is,
        // once the payment choices have loaded.
        waitFor(() -> ((Spinner) form.findViewById(R.id.payment)).getAdapter() != null);
        form.findViewById(R.id.bt_book).performClick();
        waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
        MPBookingCompleteActivity done = next(form, MPBookingCompleteActivity.class);
        // The completion screen shows the street line, a newline, then the city.
        assertEquals("12 Rue de Bercy, 75012 Paris\nParis", text(done, R.id.address));

        // the booking list
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        next(screen, MPBookingListActivity.class);

        // a booking
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        MPDetailBookingActivity booking = next(screen, MPDetailBookingActivity.class);
        waitFor(() -> !booking.getReqInProcess());
        // Row 2 links to a booking, and its detail shows the reference, the "Ended" status and the
        // address once its request has finished.
        assertEquals("SV-000102", text(booking, R.id.booking_val));
        assertEquals("Ended", text(booking, R.id.status_val));
        assertEquals("8 Boulevard Diderot, 75012 Paris", text(booking, R.id.parking_address));
    }

    @Test
    public void recycledRowShowsNoEarlierLinkText() {
        // One notification has a urlMessage and the other has none. Rendering the second one into
        // the first one's view shows whether the link text is cleared or left behind.
        JsonObject linked = new JsonObject();
        linked.addProperty("message", "Your booking has ended.");
        linked.addProperty("urlMessage", "See the booking");
        JsonObject plain = new JsonObject();
        plain.addProperty("message", "Welcome to Solvalia.");
        // R.id.no_booking is passed as the adapter's second constructor argument, and the list is
        // wrapped in an ArrayList so that it is mutable.
        NotificationListAdapter adapter = new NotificationListAdapter(MyApplication.getAppContext(), R.id.no_booking,
                new ArrayList<>(List.of(linked, plain)));
        // A null convertView makes the adapter build a fresh row. Passing that row back in for
        // position 1 exercises the reuse path, where "See the booking" must become empty.
        View row = adapter.getView(0, null, null);
        assertEquals("See the booking", text(row, R.id.notif_txt));
        assertEquals("", text(adapter.getView(1, row, null), R.id.notif_txt));
    }

    /** The text of view id, in a screen or a row. */
    private static String text(Object in, int id) {
        // An Activity is searched with its own findViewById, and anything else is cast to View. An
        // id whose view is not a TextView throws ClassCastException.
        return ((TextView) (in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id))).getText().toString();
    }
}
