/*
 * Checks the sort button on the results for one address. The list starts nearest first, the button
 * toggles to cheapest and back, and a new search from home resets the order to nearest. column
 * reads one field from every row into one string, so each ordering is compared whole.
 */
package com.solvalia.solvalia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SortTest extends RunningApp {

    /** One field of every row, in list order. */
    private static String column(ListView list, int id) {
        // Each row's text is followed by " | ", so the string ends with a trailing separator.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with a null convert view builds a fresh row for each position.
            sb.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText()).append(" | ");
        }
        return sb.toString();
    }

    @Test
    public void sortButtonSwitchesNearestAndCheapest() {
        MPPreSearchActivity home = start(MPPreSearchActivity.class);
        searchFor(home, "Gare de Lyon");
        MPSearchActivity results = next(home, MPSearchActivity.class);
        ListView list = (ListView) results.findViewById(android.R.id.list);
        Button sort = (Button) results.findViewById(R.id.bt_sort);

        // nearest first; a row: address, owner, price, stars, reviews, walking distance, minimal duration
        String nearest = "Walking distance: 239 m | Walking distance: 465 m | Walking distance: 2.3 km | "
                + "Walking distance: 4.2 km | Walking distance: 5.2 km | Walking distance: 5.8 km | ";
        assertEquals(nearest, column(list, R.id.rlp_walking_distance));
        // The label names the order a click switches to, not the current one.
        assertEquals("Cheapest", sort.getText().toString());
        View first = list.getAdapter().getView(0, null, list);
        // The address view holds the address and the city on two lines.
        assertEquals("12 Rue de Bercy, 75012 Paris\nParis", ((TextView) first.findViewById(R.id.rlp_address)).getText().toString());
        assertEquals("Olivia\nMartin", ((TextView) first.findViewById(R.id.rlp_name)).getText().toString());
        assertEquals("(1 reviews)", ((TextView) first.findViewById(R.id.rlp_nb_rate)).getText().toString());
        assertEquals(R.drawable.stars5, shadowOf(((ImageView) first.findViewById(R.id.rlp_stars)).getDrawable()).getCreatedFromResId());
        assertEquals("Booking required: min. 2 hours", ((TextView) first.findViewById(R.id.rlp_min_duration)).getText().toString());
        // The prices in nearest order: whole amounts show no decimals, others show two.
        assertEquals("24 € | 30 € | 96 € | 26.40 € | 19.20 € | 28.80 € | ", column(list, R.id.rlp_price));

        // cheapest first, the button naming the other order; and back
        sort.performClick();
        assertEquals("Nearest", sort.getText().toString());
        assertEquals("19.20 € | 24 € | 26.40 € | 28.80 € | 30 € | 96 € | ", column(list, R.id.rlp_price));
        sort.performClick();
        assertEquals("Cheapest", sort.getText().toString());
        assertEquals(nearest, column(list, R.id.rlp_walking_distance));

        // left on cheapest, a new search from home lists the nearest first again
        sort.performClick();
        searchFor(home, "Gare de Lyon");
        ListView again = (ListView) next(home, MPSearchActivity.class).findViewById(android.R.id.list);
        assertEquals(nearest, column(again, R.id.rlp_walking_distance));
    }
}
