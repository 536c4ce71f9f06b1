/*
 * Tests the driver's booking list and the booking detail against bookings created on the test
 * server. The first test makes three bookings around the current time. It checks how they split
 * into upcoming and past tabs and how rows are ordered and shown, then opens a detail and saves it
 * as a PNG. The second test clones one past booking with each status 1 to 7. It checks the status
 * text, the colour and whether the access code shows, both in the list adapter and on the detail
 * screen. The helpers log in as the driver, open the list from the menu and read text views.
 */
package com.solvalia.solvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.solvalia.application.MyApplication;
import com.solvalia.solvalia.adapter.BookingListAdapter;
import com.solvalia.solvalia.api.MPFilterSearch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MyBookingsTest extends RunningApp {
    /**
     * One hour in milliseconds.
     */
    private static final long H = 3600_000L;

    @Test
    public void listsUpcomingAndPastAndOpensTheDetail() {
        MPPreSearchActivity home = homeAsDriver();
        // Rounds down to the hour and adds two, so the new booking starts on a whole hour at least
        // one hour ahead. For example, 10:20 gives 12:00.
        long now = System.currentTimeMillis(), from = (now / H + 2) * H;
        // The serial returned for the new booking is later matched on the detail and used in the
        // saved file's name.
        String serial = book("2", from, from + 2 * H).get("serial").getAsString();
        // This booking spans the current time, so it counts as upcoming.
        book("8", now - H, now + H);      // under way
        // This booking ended an hour ago, so it goes to the past tab.
        book("3", now - 3 * H, now - H);  // just ended
        // The list must be opened after the bookings exist, since it loads them on start.
        MPBookingListActivity bookings = myBookings(home);
        ListView list = (ListView) bookings.findViewById(R.id.list_bookings);
        // upcoming, by ending date: the new booking and the one under way
        assertEquals(2, list.getAdapter().getCount());
        // Upcoming rows are sorted by end: the booking under way ends at now + 1 h, the new one at
        // three hours or more from now, so it comes second.
        assertTrue(text(list.getAdapter().getView(1, null, list), R.id.rlp_address).startsWith("2 Place Bellecour"));
        // Row 0 is the booking under way.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("8 Boulevard Diderot, 75012 Paris\nParis", text(row, R.id.rlp_address));
        assertEquals("Garages Durand", text(row, R.id.rlp_name));
        assertEquals("2.50 €", text(row, R.id.rlp_price));
        assertEquals("CONFIRMED", text(row, R.id.status));
        row.findViewById(R.id.rlp_itinerary).performClick();
        // The itinerary button starts a Google Maps directions intent to the spot's coordinates,
        // written with six decimals.
        assertEquals("http://maps.google.com/maps?daddr=48.846800,2.379500", shadowOf(bookings).getNextStartedActivity().getDataString());

        // past: booking 102 and the one just ended
        bookings.findViewById(R.id.bt_outgoing).performClick();
        // Past tab: the just-ended booking and one earlier booking already on the server.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("ENDED", text(list.getAdapter().getView(0, null, list), R.id.status));
        assertTrue(text(list.getAdapter().getView(1, null, list), R.id.rlp_address).startsWith("35 Avenue de Suffren"));
        bookings.findViewById(R.id.bt_ingoing).performClick();

        // Back on the upcoming tab, row 0 is the booking under way. The detail is then compared
        // with the booking made first, so the assertions rely on what the server returns for this
        // row.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        MPDetailBookingActivity detail = next(bookings, MPDetailBookingActivity.class);
        MPFilterSearch f = MPFilterSearch.getInstance();
        assertEquals("Confirmed", text(detail, R.id.status_val));
        assertEquals(serial, text(detail, R.id.booking_val));
        // The access code is six digits.
        assertTrue(text(detail, R.id.axible_val).matches("\\d{6}"));
        assertEquals(f.formatedTime(new Date(from)), text(detail, R.id.from_hour));
        assertEquals(f.formatedTime(new Date(from + 2 * H)), text(detail, R.id.to_hour));
        // The total ends with the length of the stay, here two hours.
        assertTrue(text(detail, R.id.stotal).endsWith(" 2 hours"));
        assertEquals("Garages Durand", text(detail, R.id.user_fullname));
        // 24/7, unlimited exit, covered, video, disabled: three rows of two
        assertEquals(3, ((TableLayout) detail.findViewById(R.id.ct_facilities)).getChildCount());

        // Saving needs mounted external storage, which Robolectric does not report by default.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone's storage
        detail.findViewById(R.id.bt_save).performClick();
        // The image is written under a "solvalia" folder on external storage, named with the
        // booking's serial.
        File png = new File(Environment.getExternalStorageDirectory(), "solvalia/solvalia_booking" + serial + ".png");
        assertTrue(png.isFile());
        // The file must decode as a real bitmap, not merely exist.
        assertTrue(BitmapFactory.decodeFile(png.getPath()).getHeight() > 0);
        assertEquals(detail.getString(R.string.alert_save_booking_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void statusTextsAndColours() {
        MPBookingListActivity bookings = myBookings(homeAsDriver());
        ListView list = (ListView) bookings.findViewById(R.id.list_bookings);
        bookings.findViewById(R.id.bt_outgoing).performClick();
        // The first past row is taken as a template for the status variations.
        JsonObject booking102 = (JsonObject) list.getAdapter().getItem(0); // with access code 482913
        // The texts and colours are indexed by status minus one: 1 Pending, 2 Confirmed, 3
        // Refused, 4 Cancelled, 5 Missed, 6 Ended, 7 Unknown.
        String[] texts = {"Pending", "Confirmed", "Refused", "Cancelled", "Missed", "Ended", "Unknown"};
        int[] colours = {R.color.status_yellow, R.color.status_green, R.color.status_red, R.color.status_red,
                R.color.status_red, R.color.status_green, R.color.status_red};
        ArrayList<JsonObject> rows = new ArrayList<>();
        // Deep copies keep the template untouched while each copy gets its own status.
        for (int status = 1; status <= 7; status++) {
            rows.add(booking102.deepCopy());
            rows.get(status - 1).addProperty("status", status);
        }
        // The adapter is built directly on these rows, so it can be checked without the server.
        BookingListAdapter adapter = new BookingListAdapter(bookings, R.id.no_booking, rows);
        for (int status = 1; status <= 7; status++) {
            int colour = bookings.getResources().getColor(colours[status - 1]);
            // The list shows the status text in upper case, in the same colour as the detail.
            TextView row = (TextView) adapter.getView(status - 1, null, list).findViewById(R.id.status);
            assertEquals(texts[status - 1].toUpperCase(), row.getText().toString());
            assertEquals(colour, row.getCurrentTextColor());
            // The detail is started with the booking passed as a JSON string extra, and the detail
            // reads it from there.
            MPDetailBookingActivity detail = start(MPDetailBookingActivity.class,
                    new Intent().putExtra("booking", rows.get(status - 1).toString()));
            TextView shown = (TextView) detail.findViewById(R.id.status_val);
            assertEquals(texts[status - 1], shown.getText().toString());
            assertEquals(colour, shown.getCurrentTextColor());
            // the access code only for a confirmed or ended booking
            boolean withCode = status == 2 || status == 6;
            // The access code is visible only for status 2 (confirmed) and 6 (ended). For the
            // others it is hidden and left empty.
            assertEquals("status " + status, withCode ? View.VISIBLE : View.GONE, detail.findViewById(R.id.axible_val).getVisibility());
            assertEquals(withCode ? "482913" : "", text(detail, R.id.axible_val));
        }
    }

    private static MPPreSearchActivity homeAsDriver() {
        // Writes the current time under "lastReview" in the application's named preferences before
        // the home screen starts.
        MyApplication.getAppContext().getSharedPreferences(MyApplication.preference, Context.MODE_PRIVATE)
                .edit().putLong("lastReview", System.currentTimeMillis()).commit();
        MPPreSearchActivity home = start(MPPreSearchActivity.class);
        logIn(home, "driver@solvalia.test", "driver123");
        return home;
    }

    /** Menu: my bookings, loaded. */
    private static MPBookingListActivity myBookings(MPPreSearchActivity home) {
        // Opens my bookings from the menu, then waits until the list's request has finished.
        home.findViewById(R.id.ml_ct_booking).performClick();
        MPBookingListActivity bookings = next(home, MPBookingListActivity.class);
        waitFor(() -> !bookings.getReqInProcess());
        return bookings;
    }

    /** The text of view id, in a screen or a row. */
    private static String text(Object in, int id) {
        // Looks the view up on the activity when given one, and otherwise treats the argument as a
        // view, so a row built by an adapter works too.
        return ((TextView) (in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id))).getText().toString();
    }
}
