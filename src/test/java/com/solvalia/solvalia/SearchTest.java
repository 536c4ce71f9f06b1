/*
 * Searches by a picked address suggestion, then checks the offers in the list and on the map. The
 * suggestions are downloaded from the service into the address field's adapter and filter down to
 * two on "gare". The first title is then searched, and the results screen's list and map are
 * checked against the shared MPFilterSearch results.
 */
package com.solvalia.solvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.solvalia.solvalia.api.MPFilterSearch;
import com.solvalia.solvalia.api.MPTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends RunningApp {

    /**
     * Builds the suggestion row at position i and reads its title view.
     */
    private static String title(AutoCompleteTextView address, int i) {
        View row = address.getAdapter().getView(i, null, null);
        return ((TextView) row.findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void searchByAddressListsOffers() {
        // the places come from the service, through the app's own download
        MPPreSearchActivity home = start(MPPreSearchActivity.class);
        AutoCompleteTextView address = (AutoCompleteTextView) home.findViewById(R.id.address);
        // Waiting for all 7 places shows that the download has finished before anything is typed.
        waitFor(() -> address.getAdapter().getCount() == 7);
        address.setText("gare");
        // Filtering runs asynchronously, so the count is polled rather than read at once.
        waitFor(() -> address.getAdapter().getCount() == 2);
        assertEquals("Gare de Lyon", title(address, 0));
        assertEquals("Gare du Nord", title(address, 1));

        address.setText(title(address, 0)); // the picked suggestion
        home.findViewById(R.id.bt_search).performClick();
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        MPSearchActivity results = next(home, MPSearchActivity.class);
        ListView list = (ListView) results.findViewById(android.R.id.list);
        ListAdapter rows = list.getAdapter();
        // Checks only for at least 3 rows, not an exact count.
        assertTrue(rows.getCount() >= 3);

        // the map: an address has no position, so no search pin; the camera on the first offer
        results.findViewById(R.id.bt_view).performClick();
        // Idling lets the switch to the map view run and place the markers.
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap map = ((MapView) results.findViewById(R.id.mapView)).getMap();
        // One marker per listed offer, and no extra pin, because an address search has no
        // position.
        assertEquals(rows.getCount(), map.getMarkers().size());
        // The camera targets the first offer in the shared search results.
        assertEquals(MPTools.getLatLongFromDictionnary(MPFilterSearch.getInstance().getParkingAtIndex(0)), map.getCameraPosition().target);
    }
}
