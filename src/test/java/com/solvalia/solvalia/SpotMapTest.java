/*
 * Checks that the parking detail screen and the booking detail screen both open a map screen for
 * their spot. assertMap clicks the show-map button and takes the map activity that next returns.
 * It then checks that there is a single marker, that the marker and the camera sit on the spot,
 * that the owner and address texts are right, and that the route button starts a maps intent. The
 * two tests differ only in how they reach the screen, and the booking test logs in first. Each
 * waits for getReqInProcess to turn false so the detail data is shown before the map button is
 * pressed.
 */
package com.solvalia.solvalia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpotMapTest extends RunningApp {

    /** The map screen: one pin at the spot, the owner and the address; the route button opens a maps intent. */
    private static void assertMap(Activity from, LatLng spot, String owner, String address) {
        from.findViewById(R.id.bt_show_map).performClick();
        MPMapActivity map = next(from, MPMapActivity.class);
        // getMap returns the map the activity set up; a marker count of exactly one means no other
        // pins were added besides the spot.
        GoogleMap googleMap = ((MapView) map.findViewById(R.id.mapView)).getMap();
        assertEquals(1, googleMap.getMarkers().size());
        assertEquals(spot, googleMap.getMarkers().get(0).getPosition());
        // The camera target must equal the spot, so the view opens centred on the pin and not only
        // somewhere that contains it.
        assertEquals(spot, googleMap.getCameraPosition().target);
        // The expected owner text may hold a line break, as in the spot test, where first and last
        // name sit on separate lines.
        assertEquals(owner, ((TextView) map.findViewById(R.id.user_name)).getText().toString());
        assertEquals(address, ((TextView) map.findViewById(R.id.spot_address)).getText().toString());
        map.findViewById(R.id.bt_show_route).performClick();
        Intent route = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        // Locale.US keeps %f at a dot with six decimals: the first spot gives
        // daddr=48.843000,2.377000. A locale with comma decimals would build a string that can
        // never match.
        assertEquals(String.format(java.util.Locale.US, "http://maps.google.com/maps?daddr=%f,%f", spot.latitude, spot.longitude),
                route.getData().toString());
    }

    @Test
    public void spotDetailShowsTheSpotOnAMap() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MPDetailParkingActivity.class);
        intent.putExtra("parkingId", "1");
        MPDetailParkingActivity detail = start(MPDetailParkingActivity.class, intent);
        // The map button is pressed only after the detail request ends; before that the screen has
        // no spot to send.
        waitFor(() -> !detail.getReqInProcess());
        assertMap(detail, new LatLng(48.8430, 2.3770), "Olivia\nMartin", "12 Rue de Bercy, 75012 Paris");
    }

    @Test
    public void bookingDetailShowsTheSpotOnAMap() {
        MPPreSearchActivity home = start(MPPreSearchActivity.class);
        // The booking is read under the logged-in driver, so the login must happen before the
        // booking screen starts.
        logIn(home, "driver@solvalia.test", "driver123");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MPDetailBookingActivity.class);
        intent.putExtra("bookingId", "102");
        MPDetailBookingActivity booking = start(MPDetailBookingActivity.class, intent);
        waitFor(() -> !booking.getReqInProcess());
        assertMap(booking, new LatLng(48.8468, 2.3795), "Garages Durand", "8 Boulevard Diderot, 75012 Paris");
    }
}
