/*
 * Runs the review flow against the API server: a logged-in driver with ended bookings reaches the
 * review form, posts ratings, and the stored reviews are read back from the service's JSON. The
 * first test chains two forms through the thank-you dialog, answering yes to move on to the next
 * booking. The second test puts off the automatic prompt with a "lastReview" preference and opens
 * the form instead from an ended booking's reviews screen. Both tests lean on RunningApp's start,
 * next, waitFor, logIn and book helpers, which idle the main looper so that network answers reach
 * the activities.
 */
package com.solvalia.solvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solvalia.application.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class ReviewTest extends RunningApp {
    /**
     * One hour in milliseconds (3600 × 1000), used to place bookings relative to now; for example,
     * now - 5*H to now - 3*H is a two-hour booking that ended three hours ago.
     */
    private static final long H = 3600_000L;

    @Test
    public void endedBookingsBringUpTheReviewFormOneByOne() throws Exception {
        // setup() takes the activity through create, start and resume, so logIn can use it right
        // away.
        ActivityController<MPPreSearchActivity> home = Robolectric.buildActivity(MPPreSearchActivity.class).setup();
        logIn(home.get(), "driver@solvalia.test", "driver123");
        // a second ended booking, besides 102 (car park 2), at Bellecour (car park 8)
        long now = System.currentTimeMillis();
        // Booked through the API client after login, so the service holds it under the driver;
        // with both dates in the past it counts as ended.
        book("8", now - 5 * H, now - 3 * H);

        // the next screen the driver opens brings up the form (the gap wired in MPUserManager)
        home.get().findViewById(R.id.ml_ct_booking).performClick();
        // The click only records the intent on the shadow; the home screen is paused before the
        // booking list is built from that intent by hand.
        Intent toList = shadowOf(home.get()).getNextStartedActivity();
        home.pause();
        MPBookingListActivity bookings = start(MPBookingListActivity.class, toList);
        // peek leaves the intent in place so that next() can take it and check its class.
        waitFor(() -> shadowOf(bookings).peekNextStartedActivity() != null);
        MPReviewActivity form = next(bookings, MPReviewActivity.class);
        // The first form shown is for the booking made above, ahead of the older one.
        assertEquals("2 Place Bellecour, 69002 Lyon", text(form, R.id.address));

        // three stars: a touch in the middle of the stars
        ImageView stars = (ImageView) form.findViewById(R.id.rlp_form_stars);
        // The touch x lands half-way across the stars image, which the later check expects to give
        // rank 3; y of 5 stays inside the row.
        float x = stars.getX() + stars.getWidth() * 0.5f;
        form.findViewById(R.id.ct_stars).dispatchTouchEvent(
                MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, 5, 0));
        ((EditText) form.findViewById(R.id.form_comment)).setText("Lift straight to the square.");
        form.findViewById(R.id.bt_add_comment).performClick();
        AlertDialog thanks = thanks(form);
        // A visible negative button means the dialog also offers to stop, because another booking
        // still waits for a review.
        assertTrue(thanks.getButton(DialogInterface.BUTTON_NEGATIVE).isShown()); // one more to review
        assertTrue(shadowOf(thanks).getMessage().toString().endsWith("Would you like to review your next booking now?"));
        // Reads the service's stored reviews to prove that rank and text were posted, not only
        // shown.
        assertTrue(reviews("8").contains("\"rank\":3,\"description\":\"Lift straight to the square.\""));

        // yes: the next booking to review
        thanks.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the dialog's click handler, which reloads the same form with the next
        // booking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("8 Boulevard Diderot, 75012 Paris", text(form, R.id.address));
        // The comment field is cleared between bookings; no star touch follows, yet the service
        // must store rank 5.
        assertEquals("", text(form, R.id.form_comment));
        ((EditText) form.findViewById(R.id.form_comment)).setText("Wide spots.");
        form.findViewById(R.id.bt_add_comment).performClick();
        thanks = thanks(form);
        assertTrue(reviews("2").contains("\"rank\":5,\"description\":\"Wide spots.\""));
        // With no booking left the negative button is hidden, and the positive button then
        // finishes the form.
        assertTrue(!thanks.getButton(DialogInterface.BUTTON_NEGATIVE).isShown()); // the last one
        thanks.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(form.isFinishing());
    }

    /**
     * Storing the current time under "lastReview" keeps the review form from popping up on the way
     * to the booking list.
     */
    @Test
    public void endedBookingDetailOffersTheFormOnTheReviewsScreen() {
        // the review form was put off today: it does not come up on the way
        MyApplication.getAppContext().getSharedPreferences(MyApplication.preference, Context.MODE_PRIVATE)
                .edit().putLong("lastReview", System.currentTimeMillis()).commit();
        MPPreSearchActivity home = start(MPPreSearchActivity.class);
        logIn(home, "driver@solvalia.test", "driver123");
        // an ended booking near the Eiffel Tower (car park 3, no review yet), after 102
        long now = System.currentTimeMillis();
        // A two-hour booking that ended one hour ago.
        book("3", now - 3 * H, now - H);
        home.findViewById(R.id.ml_ct_booking).performClick();
        MPBookingListActivity bookings = next(home, MPBookingListActivity.class);
        ListView list = (ListView) bookings.findViewById(R.id.list_bookings);
        // Waits for the list request so that the outgoing tab's adapter holds the loaded bookings
        // before the row is clicked.
        waitFor(() -> !bookings.getReqInProcess());
        bookings.findViewById(R.id.bt_outgoing).performClick();
        // Position 1 is the second row, where the new booking sits after the earlier one.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        MPDetailBookingActivity detail = next(bookings, MPDetailBookingActivity.class);
        assertEquals("Ended", text(detail, R.id.status_val));

        // Tapping the profile container records the intent for the reviews screen, which is then
        // built from it.
        detail.findViewById(R.id.ct_user_profile).performClick();
        Intent toReviews = shadowOf(detail).getNextStartedActivity();
        MPReviewsActivity screen = start(MPReviewsActivity.class, toReviews);
        waitFor(() -> !screen.getReqInProcess());
        // The form is offered because the booking has ended and has no review yet.
        View form = screen.findViewById(R.id.ct_form);
        assertEquals(View.VISIBLE, form.getVisibility());
        ((EditText) screen.findViewById(R.id.form_comment)).setText("Shuttle on time.");
        screen.findViewById(R.id.bt_add_comment).performClick();
        // The form hides only after the post succeeds, so the wait covers the network round trip.
        waitFor(() -> form.getVisibility() == View.GONE);

        // reviewed: listed, and the form is not offered again
        MPReviewsActivity again = start(MPReviewsActivity.class, toReviews);
        waitFor(() -> !again.getReqInProcess());
        // The new review is expected as the first child of the list.
        View review = ((LinearLayout) again.findViewById(R.id.list_reviews)).getChildAt(0);
        assertEquals("Shuttle on time.", ((TextView) review.findViewById(R.id.rlr_review)).getText().toString());
        assertEquals(View.GONE, again.findViewById(R.id.ct_form).getVisibility());
    }

    /** Waits for the thank-you dialog of a posted review. */
    private static AlertDialog thanks(Activity form) {
        // Read once, so the polled condition compares against the localized title of the thank-you
        // dialog.
        String title = form.getString(R.string.alert_form_add_review_title);
        // Both checks are needed: the latest dialog may still be an earlier one, or not yet
        // showing.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The spot's reviews as the service gives them. */
    private String reviews(String carParkId) throws Exception {
        // Fetches the car park's reviews straight from the server over HTTP, bypassing the app,
        // and returns the raw body for substring checks.
        try (InputStream in = new URL(server.base() + "/api/carparks/" + carParkId + "/reviews.json").openStream()) {
            // Decoded as UTF-8 so that accented text compares as typed.
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
