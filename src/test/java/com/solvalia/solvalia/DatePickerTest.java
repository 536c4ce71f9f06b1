/*
 * Checks the date-and-time picker screen that the arrival and departure boxes open, on the home
 * screen, the map results and the spot detail. The pick helper opens the picker from a box, taps a
 * day cell, sets the hour and the minute index, and applies. A pause and resume of the calling
 * screen then makes it show the change. The first test covers the picker's initial state and the
 * stored dates. The second checks that a change on the map or the detail starts a new search and
 * updates markers and price.
 */
package com.solvalia.solvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.solvalia.solvalia.api.MPFilterSearch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DatePickerTest extends RunningApp {

    /**
     * Day of the month of a date in the default time zone, which matches the day_N tags on the
     * calendar's cells.
     */
    private static int day(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return c.get(Calendar.DAY_OF_MONTH);
    }

    private static NumberPicker minutes(MPDatePicker picker) throws Exception {
        // The time picker's minute spinner has no public id, so the platform's internal id
        // "minute" is looked up by reflection. Its value is an index into the displayed quarter
        // values, not a minute count.
        return (NumberPicker) picker.tp.findViewById(Class.forName("com.android.internal.R$id").getField("minute").getInt(null));
    }

    /** Opens the picker from the box, taps the day, sets the hour and the quarter (0..3), applies. */
    private static void pick(Activity screen, View box, int day, int hour, int quarter) {
        box.performClick();
        MPDatePicker picker = next(screen, MPDatePicker.class);
        // Day cells are found by their "day_" tag, so only days of the month currently shown can
        // be tapped.
        picker.caldroidFragment.getView().findViewWithTag("day_" + day).performClick();
        // The time picker only becomes visible after a day is tapped, which is why the day comes
        // first.
        assertEquals(View.VISIBLE, picker.tp.getVisibility());
        picker.tp.setCurrentHour(hour);
        // With quarters displayed, 2 selects ":30" and 3 selects ":45".
        picker.tp.setCurrentMinute(quarter);
        picker.findViewById(R.id.bt_setdate).performClick();
        assertTrue(picker.isFinishing());
    }

    private static String shown(Activity screen, int id) {
        return ((TextView) screen.getWindow().getDecorView().findViewById(id)).getText().toString();
    }

    @Test
    public void pickDatesOnHome() throws Exception {
        // A controller is kept rather than just the activity, because pause and resume are needed
        // after each pick.
        ActivityController<MPPreSearchActivity> ctl = Robolectric.buildActivity(MPPreSearchActivity.class).setup();
        MPPreSearchActivity home = ctl.get();
        MPFilterSearch filters = MPFilterSearch.getInstance();
        Date from = filters.getFrom();

        // the month of the arrival, its day highlighted; the time by quarters
        home.findViewById(R.id.ct_from).performClick();
        MPDatePicker picker = next(home, MPDatePicker.class);
        assertEquals("Arrival date", shown(picker, R.id.dp_title));
        ViewGroup calendar = (ViewGroup) picker.caldroidFragment.getView();
        // The calendar's header is its first child's first child and reads the full month name and
        // year of the current arrival.
        String month = new SimpleDateFormat("MMMM yyyy").format(from);
        assertEquals(month, ((TextView) ((ViewGroup) calendar.getChildAt(0)).getChildAt(0)).getText().toString());
        // The arrival's day is marked by a green background colour on its cell.
        ColorDrawable selected = (ColorDrawable) calendar.findViewWithTag("day_" + day(from)).getBackground();
        assertEquals(picker.getResources().getColor(R.color.bgGreen), selected.getColor());
        // No day has been tapped yet, so the time picker stays hidden.
        assertEquals(View.GONE, picker.tp.getVisibility());
        // Minutes are offered only in quarter-hour steps.
        assertEquals("[00, 15, 30, 45]", Arrays.toString(minutes(picker).getDisplayedValues()));

        // arrival 23:30 on its day, departure 23:45 on its day
        pick(home, home.findViewById(R.id.ct_from), day(from), 23, 2);
        // The home screen shows the picked value only after this pause and resume.
        ctl.pause().resume();
        pick(home, home.findViewById(R.id.ct_to), day(filters.getTo()), 23, 3);
        ctl.pause().resume();
        assertEquals("23:30", shown(home, R.id.from_hour));
        assertEquals(String.format("%02d", day(from)), shown(home, R.id.from_day_num));
        assertEquals("23:45", shown(home, R.id.to_hour));
        // The departure starts one day after the arrival, so 23:30 on day D to 23:45 on day D+1
        // gives 24 × 60 + 15 = 1455 minutes.
        assertEquals(24 * 60 + 15, (filters.getTo().getTime() - filters.getFrom().getTime()) / 60000);

        // opened again, the picker starts on the chosen time
        home.findViewById(R.id.ct_from).performClick();
        picker = next(home, MPDatePicker.class);
        // Reopened, the picker starts on the stored arrival: hour 23 and minute index 2 (":30").
        assertEquals(23, (int) picker.tp.getCurrentHour());
        assertEquals(2, minutes(picker).getValue());
    }

    @Test
    public void changedDatesOnMapAndDetailSearchAgain() {
        // Sets the device location first, so that "around me" searches near that point.
        locateAt(48.8443, 2.3744);
        MPPreSearchActivity home = start(MPPreSearchActivity.class);
        MPFilterSearch filters = MPFilterSearch.getInstance();
        home.findViewById(R.id.bt_around_me).performClick();
        ActivityController<MPSearchActivity> searchCtl = Robolectric.buildActivity(MPSearchActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        MPSearchActivity results = searchCtl.get();
        // Waits for the first results search to finish before a date is changed.
        waitFor(() -> !results.getReqInProcess());

        // the map's departure box: searched again, the map shows the new date
        pick(results, results.getWindow().getDecorView().findViewById(R.id.ct_to), day(filters.getTo()), 23, 3);
        // The resume after a new departure must start a search at once, as the next assertion
        // checks before waiting for it to end.
        searchCtl.pause().resume();
        assertTrue(results.getReqInProcess());
        waitFor(() -> !results.getReqInProcess());
        assertEquals("23:45", shown(results, R.id.to_hour));
        GoogleMap map = ((MapView) results.findViewById(R.id.mapView)).getMap();
        // The map holds six markers after the new search.
        assertEquals(6, map.getMarkers().size());

        // the detail's arrival box: searched again, the spot shows its new price
        map.clickMarker(map.getMarkers().get(0));
        // A marker was clicked just before this, so Book opens the detail of that spot.
        results.findViewById(R.id.bt_book).performClick();
        ActivityController<MPDetailParkingActivity> detailCtl = Robolectric.buildActivity(MPDetailParkingActivity.class,
                shadowOf(results).getNextStartedActivity()).setup();
        MPDetailParkingActivity detail = detailCtl.get();
        // The arrival is moved to 23:45 on its own day, so the stay changes length and the detail
        // must search again.
        pick(detail, detail.findViewById(R.id.ct_from), day(filters.getFrom()), 23, 3);
        detailCtl.pause().resume();
        assertTrue(detail.getReqInProcess());
        waitFor(() -> !detail.getReqInProcess());
        assertEquals("23:45", shown(detail, R.id.from_hour));
        // Hours billed are the stay rounded up: 24 h 15 min is 87,300,000 ms, plus 3,599,999 gives
        // 90,899,999, and integer division by 3,600,000 gives 25. So this spot shows "25 €" at one
        // euro an hour.
        long hours = (filters.getTo().getTime() - filters.getFrom().getTime() + 3599999) / 3600000;
        assertEquals(hours + " €", shown(detail, R.id.parking_price));
    }
}
