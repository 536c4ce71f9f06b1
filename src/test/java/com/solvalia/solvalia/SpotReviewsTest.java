/*
 * Checks the reviews screen reached from a spot's detail. Once the detail has loaded, clicking the
 * owner block opens the reviews activity. After its own request ends, the test reads the owner
 * header and confirms that the review form is hidden for a spot. It then checks the single review
 * row: name, star image, month and text. shown reads any TextView under a given view, so it serves
 * both the window's decor view and a single row.
 */
package com.solvalia.solvalia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SpotReviewsTest extends RunningApp {

    /**
     * Casts without checking, so an id that is missing or not a TextView fails the test with an
     * exception rather than an assertion.
     */
    private static String shown(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void ownerBlockListsTheSpotReviews() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MPDetailParkingActivity.class);
        intent.putExtra("parkingId", "1");
        MPDetailParkingActivity detail = start(MPDetailParkingActivity.class, intent);
        waitFor(() -> !detail.getReqInProcess());
        detail.findViewById(R.id.ct_user_profile).performClick();
        MPReviewsActivity reviews = next(detail, MPReviewsActivity.class);
        waitFor(() -> !reviews.getReqInProcess());
        // The decor view is taken because shown expects a View, and it spans the whole window.
        View screen = reviews.getWindow().getDecorView();

        // the owner, the spot, and no review form for a spot
        assertEquals("Olivia Martin", shown(screen, R.id.user_name));
        assertEquals("12 Rue de Bercy, 75012 Paris", shown(screen, R.id.spot_address));
        // The rating count is shown in parentheses: one review gives "(1)".
        assertEquals("(1)", shown(screen, R.id.rlp_nb_rate));
        assertEquals("I rent out my garage spots near Gare de Lyon and in the 7th arrondissement.", shown(screen, R.id.user_description));
        assertEquals(View.GONE, reviews.findViewById(R.id.ct_form).getVisibility());

        // one review: name, stars, month, text
        LinearLayout list = (LinearLayout) reviews.findViewById(R.id.list_reviews);
        // Exactly one child means no other review rows and no placeholder views were added to the
        // list.
        assertEquals(1, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals("Romain Petit", shown(row, R.id.rlp_name));
        // The star image is compared by the drawable resource it was created from, through its
        // shadow, since drawables have no useful equality.
        assertEquals(R.drawable.stars5, shadowOf(((ImageView) row.findViewById(R.id.rlp_stars)).getDrawable()).getCreatedFromResId());
        // The expected month is now minus 200 hours (200 × 3,600,000 ms, a little over 8 days),
        // formatted as "MMMM yyyy" in the default locale. A run on the 3rd therefore expects the
        // previous month's name.
        String month = new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(new Date(System.currentTimeMillis() - 200 * 3600_000L));
        assertEquals(month, shown(row, R.id.rlr_date));
        assertEquals("Olivia was very helpful and the spot was easy to find.", shown(row, R.id.rlr_review));
    }
}
