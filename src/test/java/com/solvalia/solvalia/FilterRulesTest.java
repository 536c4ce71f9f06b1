/*
 * Tests the rules of the shared search filter: how offers are sorted, how the spot detail shows
 * the differences to its neighbours, how arrival and departure are kept in range, and the 100 €
 * limit on in-app payment. The offers helper builds JSON in the service's shape from short "id km
 * price" strings. These are loaded into MPFilterSearch, which both the filter calls and the detail
 * screen read. The booking tests go through the real home, search and detail screens against the
 * test server.
 */
package com.solvalia.solvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvalia.solvalia.api.MPFilterSearch;
import com.solvalia.solvalia.api.MPTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class FilterRulesTest extends RunningApp {

    /**
     * One hour in milliseconds.
     */
    private static final long H = 3600_000L;

    /** Offers "id km price" ("-": no price). */
    private static JsonArray offers(String... offers) {
        // Each string is split on spaces into id, distance in km and price. A price of "-" leaves
        // the price key out of the object, which is a different case from a zero or negative
        // price.
        JsonArray a = new JsonArray();
        for (String s : offers) {
            String[] v = s.split(" ");
            a.add(JsonParser.parseString("{" + (v[2].equals("-") ? "" : "\"price\":" + v[2] + ",") + "\"distance\":" + v[1]
                    + ",\"walking_distance\":0,\"car_park\":{\"id\":" + v[0] + ",\"facilities\":[]}}"));
        }
        return a;
    }

    private static String ids(Iterable<JsonObject> list) {
        StringBuilder sb = new StringBuilder();
        for (JsonObject o : list) {
            // Ids are joined with no separator, so single-digit ids give a string such as "23514"
            // that records the order.
            sb.append(MPTools.getParkingIdFromDictionnary(o));
        }
        return sb.toString();
    }

    @Test
    public void sortByDistanceOrPrice() {
        MPFilterSearch filters = MPFilterSearch.getInstance();
        filters.setListParkings(offers("1 1.2 12.5", "2 0.05 30", "3 0.9 -", "4 12 3", "5 0.95 -1"));
        // Sorted by distance: 0.05 (2), 0.9 (3), 0.95 (5), 1.2 (1), 12 (4).
        assertEquals("23514", ids(filters.filter("near")));
        // no price or a negative one first, then the cheapest
        assertEquals("35412", ids(filters.filter("price")));
        // Filtering also reorders the stored list itself, so the detail screen later sees the same
        // order.
        assertEquals("35412", ids(filters.getListParkings()));
    }

    /** The detail of the middle offer: its left and right values. */
    private static String sides(String order, JsonArray list) {
        // Loads the list, sets the sort order and selects index 1, so the detail has a neighbour
        // on each side.
        MPFilterSearch filters = MPFilterSearch.getInstance();
        filters.setListParkings(list);
        filters.setOrder(order);
        filters.setIdxSel(1);
        MPDetailParkingActivity detail = start(MPDetailParkingActivity.class);
        // Left is the previous offer minus this one, right is the next offer minus this one.
        return ((TextView) detail.findViewById(R.id.gauche_val)).getText() + " | " + ((TextView) detail.findViewById(R.id.droit_val)).getText();
    }

    @Test
    public void neighboursDifferencesOnTheDetail() {
        // neighbour minus this spot: metres under 1 km, else km; whole euros, else cents
        assertEquals("-300 m | +2.5 km", sides("near", offers("1 0.5 12", "2 0.8 15", "3 3.3 17.5")));
        // Middle at 0.8 km: 0.5 − 0.8 gives "-300 m" and 3.3 − 0.8 gives "+2.5 km". Here the
        // middle is at 3.3 km: 0.5 − 3.3 gives "-2.8 km", and an equal neighbour gives "+0 m".
        assertEquals("-2.8 km | +0 m", sides("near", offers("1 0.5 12", "2 3.3 15", "3 3.3 17.5")));
        // Middle at 15 €: 12 − 15 gives "-3 €", and 17.5 − 15 gives "+2.50 €", with cents because
        // the amount is not whole.
        assertEquals("-3 € | +2.50 €", sides("price", offers("1 0.5 12", "2 0.8 15", "3 3.3 17.5")));
        // 14.25 − 15 gives "-0.75 €", and 115 − 15 gives a whole "+100 €" without cents.
        assertEquals("-0.75 € | +100 €", sides("price", offers("1 0.5 14.25", "2 0.8 15", "3 3.3 115")));
    }

    @Test
    public void dateLimits() {
        MPFilterSearch filters = MPFilterSearch.getInstance();
        // The default arrival is the earliest one the filter accepts.
        long min = filters.getFrom().getTime();
        // The default departure is 24 hours after the arrival.
        assertEquals(24 * H, filters.getTo().getTime() - min);
        // an arrival before the earliest one is ignored
        filters.setFrom(new Date(min - 15 * 60000));
        // Fifteen minutes before the earliest arrival is refused, and the arrival stays put.
        assertEquals(min, filters.getFrom().getTime());
        // a departure under one hour after the arrival is ignored; one hour is enough
        filters.setTo(new Date(min + H - 60000));
        // 59 minutes after the arrival is refused, so the departure stays at 24 h.
        assertEquals(24 * H, filters.getTo().getTime() - min);
        filters.setTo(new Date(min + H));
        // Exactly one hour is accepted.
        assertEquals(H, filters.getTo().getTime() - min);
        // an arrival at the departure pushes it one hour later; an earlier one leaves it
        filters.setFrom(new Date(min + H));
        // Moving the arrival onto the departure pushes the departure one hour past it, from 1 h to
        // 2 h.
        assertEquals(2 * H, filters.getTo().getTime() - min);
        filters.setFrom(new Date(min + 90 * 60000));
        // An arrival at 1 h 30 min is still an hour or more short of 2 h but not on it, and the
        // departure stays at 2 h. The earlier case only moved the departure because the arrival
        // reached it.
        assertEquals(2 * H, filters.getTo().getTime() - min);
    }

    /** Car park 5 (4 € an hour, third nearest Gare de Lyon) for a stay of these hours: its detail after Book. */
    private static ActivityController<MPDetailParkingActivity> bookSpot5(int hours, boolean logIn) {
        MPFilterSearch filters = MPFilterSearch.getInstance();
        // The stay length decides the price: at 4 € an hour, 25 hours is exactly 100 € and 26
        // hours is 104 €.
        filters.setTo(new Date(filters.getFrom().getTime() + hours * H));
        MPPreSearchActivity home = start(MPPreSearchActivity.class);
        if (logIn) {
            logIn(home, "reviewer@solvalia.test", "reviewer123");
        }
        searchFor(home, "Gare de Lyon");
        MPSearchActivity results = next(home, MPSearchActivity.class);
        ListView list = (ListView) results.findViewById(android.R.id.list);
        // The third result (position 2) is clicked. The view is built from the adapter so the
        // click has a real row.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        ActivityController<MPDetailParkingActivity> detail = Robolectric.buildActivity(MPDetailParkingActivity.class,
                shadowOf(results).getNextStartedActivity()).setup();
        assertEquals("90 Rue de Rivoli, 75004 Paris", ((TextView) detail.get().findViewById(R.id.parking_address)).getText().toString());
        // The price shown is 4 € times the hours, so the assertion holds the rate fixed.
        assertEquals(4 * hours + " €", ((TextView) detail.get().findViewById(R.id.parking_price)).getText().toString());
        detail.get().findViewById(R.id.bt_book).performClick();
        return detail;
    }

    private static String opened(Activity screen) {
        // The class name of the activity the screen started last.
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void bookOver100ShowsThe3dsLimit() {
        // 26 h at 4 € is 104 €, over the limit.
        MPDetailParkingActivity detail = bookSpot5(26, true).get();
        // Over the limit, Book starts nothing and shows an information alert instead.
        assertNull(shadowOf(detail).getNextStartedActivity());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Information", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Bookings over 100 € cannot be paid in the app."));
    }

    @Test
    public void bookAtMost100() {
        // logged out: the login screen first; back logged in, 100 € opens the booking, and Book again too
        ActivityController<MPDetailParkingActivity> detail = bookSpot5(25, false);
        // Logged out, Book opens the login screen first.
        assertEquals(MPLoginActivity.class.getName(), opened(detail.get()));
        logIn(detail.get(), "reviewer@solvalia.test", "reviewer123");
        // After logging in, the resume continues the booking, and the booking screen is started at
        // exactly 100 €.
        detail.pause().resume();
        assertEquals(MPBookingActivity.class.getName(), opened(detail.get()));
        detail.get().findViewById(R.id.bt_book).performClick();
        // A second Book while logged in goes straight to the booking screen again.
        assertEquals(MPBookingActivity.class.getName(), opened(detail.get()));
    }
}
