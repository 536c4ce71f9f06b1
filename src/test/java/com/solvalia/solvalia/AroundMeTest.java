/*
 * Robolectric test of the around-me flow: the device is placed at a fixed position, home's
 * bt_around_me is tapped, and the results screen is built from the intent that home started. It
 * then checks the map's camera and markers against the shared MPFilterSearch list, the bubble and
 * Book button, opening the detail from either, the list toggle and Back. It also checks that no
 * location listeners stay registered after the screen is destroyed. Helpers such as locateAt,
 * start, waitFor and next come from RunningApp.
 */
package com.solvalia.solvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.solvalia.solvalia.api.MPFilterSearch;
import com.solvalia.solvalia.api.MPTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AroundMeTest extends RunningApp {

    private static String address(MPDetailParkingActivity detail) {
        return ((TextView) detail.findViewById(R.id.parking_address)).getText().toString();
    }

    @Test
    public void aroundMeShowsOffersOnTheMap() {
        locateAt(48.8443, 2.3744);
        MPPreSearchActivity home = start(MPPreSearchActivity.class);
        home.findViewById(R.id.bt_around_me).performClick();
        // Building from the intent that home actually started keeps its extras and flags; setup
        // runs the screen through to resumed and visible.
        ActivityController<MPSearchActivity> screen = Robolectric.buildActivity(MPSearchActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        MPSearchActivity results = screen.get();
        GoogleMap map = ((MapView) results.findViewById(R.id.mapView)).getMap();
        // The markers are read only after the search request has ended.
        waitFor(() -> !results.getReqInProcess());

        // the camera on me, a marker at each offer (the 6 Paris car parks within 20 km)
        assertEquals(new LatLng(48.8443, 2.3744), map.getCameraPosition().target);
        List<Marker> markers = map.getMarkers();
        assertEquals(6, markers.size());
        for (int i = 0; i < markers.size(); i++) {
            // Each marker's title is its index in the shared list, and its position comes from the
            // offer at that same index.
            assertEquals("" + i, markers.get(i).getTitle());
            assertEquals(MPTools.getLatLongFromDictionnary(MPFilterSearch.getInstance().getParkingAtIndex(i)), markers.get(i).getPosition());
        }

        // a marker shows its bubble and Book; a tap on the map hides them
        View bubble = results.findViewById(R.id.layout_parking);
        Button book = (Button) results.findViewById(R.id.bt_book);
        assertEquals(View.GONE, book.getVisibility());
        map.clickMarker(markers.get(0));
        assertEquals(View.VISIBLE, bubble.getVisibility());
        assertEquals(View.VISIBLE, book.getVisibility());
        assertEquals("12 Rue de Bercy, 75012 Paris\nParis", ((TextView) bubble.findViewById(R.id.rlp_address)).getText().toString());
        assertEquals("Olivia\nMartin", ((TextView) bubble.findViewById(R.id.rlp_name)).getText().toString());
        assertEquals("24 €", ((TextView) bubble.findViewById(R.id.rlp_price)).getText().toString());
        // A tap at a point with no marker closes the bubble.
        map.clickMap(new LatLng(48.85, 2.35));
        assertEquals(View.GONE, bubble.getVisibility());
        assertEquals(View.GONE, book.getVisibility());
        map.clickMarker(markers.get(0)); // the marker selected before: its bubble at the first tap
        assertEquals(View.VISIBLE, bubble.getVisibility());

        // Book, or the bubble, opens the spot's detail; back from it, the first tap shows the bubble
        map.clickMarker(markers.get(1));
        book.performClick();
        assertEquals("8 Boulevard Diderot, 75012 Paris", address(next(results, MPDetailParkingActivity.class)));
        // Pausing and resuming stands for the return from the detail screen.
        screen.pause().resume();
        map.clickMarker(markers.get(1));
        bubble.performClick();
        assertEquals("8 Boulevard Diderot, 75012 Paris", address(next(results, MPDetailParkingActivity.class)));

        // the toggle shows the list, Back the map again
        Button view = (Button) results.findViewById(R.id.bt_view);
        view.performClick();
        // Runs the work posted to the main looper so the toggle's effect is visible before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Map", view.getText().toString());
        assertEquals(6, ((ListView) results.findViewById(android.R.id.list)).getAdapter().getCount());
        assertEquals(View.VISIBLE, results.findViewById(R.id.bt_sort).getVisibility());
        // Back while the list is shown returns to the map instead of closing the screen.
        results.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("List", view.getText().toString());
        assertEquals(6, ((MapView) results.findViewById(R.id.mapView)).getMap().getMarkers().size());

        // closed before a position came: the maps ask for no more of them
        screen.pause().stop().destroy();
        // Destroyed before any fix arrived, the screen must leave no location update listener
        // behind.
        assertTrue(shadowOf((LocationManager) results.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
    }
}
