/*
 * Checks the spot detail screen, opened from a result row and from a spot id alone, as a
 * notification would. From the results it checks the shown fields, the facility grid, the picture
 * slider, and side frames that step to neighbouring results with signed distances. From an id it
 * checks that no neighbours show, that Book opens the booking form for that spot, and the fields
 * loaded for it.
 */
package com.solvalia.solvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SpotDetailTest extends RunningApp {

    private static String shown(MPDetailParkingActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    @Test
    public void resultRowOpensTheSpotDetail() {
        MPPreSearchActivity home = start(MPPreSearchActivity.class);
        searchFor(home, "Gare de Lyon");
        MPSearchActivity results = next(home, MPSearchActivity.class);
        ListView list = (ListView) results.findViewById(android.R.id.list);
        // Position 1 is the second result row; the item click records the detail intent.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        MPDetailParkingActivity detail = next(results, MPDetailParkingActivity.class);

        // car park 2: a company's instant spot
        assertEquals("Garages Durand", shown(detail, R.id.parking_title));
        assertEquals("8 Boulevard Diderot, 75012 Paris", shown(detail, R.id.parking_address));
        assertEquals("30 €", shown(detail, R.id.parking_price));
        assertEquals(R.drawable.stars4, shadowOf(((ImageView) detail.findViewById(R.id.rlp_stars)).getDrawable()).getCreatedFromResId());
        assertEquals("(1)", shown(detail, R.id.rlp_nb_rate));
        // The instant-booking block shows for this spot.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.ct_book_instantly).getVisibility());
        TableLayout facilities = (TableLayout) detail.findViewById(R.id.ct_facilities);
        StringBuilder cells = new StringBuilder();
        // Facilities fill a two-column table: a cell without a facility_txt view prints "-", with
        // " | " after the first column and " / " after the second.
        for (int i = 0; i < facilities.getChildCount(); i++) {
            for (int j = 0; j < 2; j++) {
                TextView cell = (TextView) ((TableRow) facilities.getChildAt(i)).getChildAt(j).findViewById(R.id.facility_txt);
                cells.append(cell == null ? "-" : cell.getText()).append(j == 0 ? " | " : " / ");
            }
        }
        // Five facilities fill two and a half rows, so the last cell is empty.
        assertEquals("Open\n24/7 | Unlimited\nentries and exits / Covered\nspot | Video\nsurveillance / Disabled\naccess | - / ",
                cells.toString());
        assertEquals("Underground car park on Boulevard Diderot, level -2, wide spots.", shown(detail, R.id.spot_description));
        assertEquals("Type your booking code on the keypad at the vehicle entrance.\nOpen 24/7.", shown(detail, R.id.spot_hta));
        // The shuttle block is hidden for a spot without a shuttle.
        assertEquals(View.GONE, detail.findViewById(R.id.block_shuttle).getVisibility());
        assertEquals("10% off your first booking with the code WELCOME.", shown(detail, R.id.value_special_offer));

        // the picture opens the slider of the 3 pictures, close hides it
        detail.findViewById(R.id.detail_bg).performClick();
        // The pager's adapter holds this spot's three pictures.
        assertEquals(3, ((ViewPager) detail.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.ctslidImg).getVisibility());
        detail.findViewById(R.id.bt_close).performClick();
        assertEquals(View.GONE, detail.findViewById(R.id.ctslidImg).getVisibility());

        // neighbours: car park 1 on the left, car park 5 on the right; a side frame moves there
        assertEquals("-226 m", shown(detail, R.id.gauche_val));
        assertEquals("+1.9 km", shown(detail, R.id.droit_val));
        // The right frame moves the screen to the next result, and both distances are recomputed
        // from there.
        detail.findViewById(R.id.cadre_droit).performClick();
        assertEquals("90 Rue de Rivoli, 75004 Paris", shown(detail, R.id.parking_address));
        assertEquals("96 €", shown(detail, R.id.parking_price));
        assertEquals("-1.9 km", shown(detail, R.id.gauche_val));
        // on to car park 6, which has no picture: the placeholder and no slider
        detail.findViewById(R.id.cadre_droit).performClick();
        // Idling lets the picture for the new spot be set, here the placeholder.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("20 Rue de Dunkerque, 75010 Paris", shown(detail, R.id.parking_address));
        assertEquals(R.drawable.ph_spot, shadowOf(((ImageView) detail.findViewById(R.id.detail_bg)).getDrawable()).getCreatedFromResId());
        // No image fragment is added, so tapping the picture shows no slider.
        assertNull(detail.getSupportFragmentManager().findFragmentByTag("img_fragment"));
        detail.findViewById(R.id.detail_bg).performClick();
        assertEquals(View.GONE, detail.findViewById(R.id.ctslidImg).getVisibility());
        // From the fourth result (two steps right of the second), three steps left reach the first
        // row, whose right neighbour is the second row at +226 m.
        for (int i = 0; i < 3; i++) {
            detail.findViewById(R.id.cadre_gauche).performClick();
        }
        assertEquals("12 Rue de Bercy, 75012 Paris", shown(detail, R.id.parking_address));
        assertEquals("+226 m", shown(detail, R.id.droit_val));

        // Free cancellation opens a dialog explaining the 24-hour rule.
        detail.findViewById(R.id.free_cancel).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Free cancellation", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("You can cancel this booking free of charge up to 24 hours"));
    }

    @Test
    public void notificationOpensTheSpotById() {
        // after a search, logged in
        MPPreSearchActivity home = start(MPPreSearchActivity.class);
        logIn(home, "driver@solvalia.test", "driver123");
        searchFor(home, "Gare de Lyon");
        // An intent carrying only the spot id, with no result position.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MPDetailParkingActivity.class);
        intent.putExtra("parkingId", "3");
        MPDetailParkingActivity detail = start(MPDetailParkingActivity.class, intent);
        // The spot is fetched by id, so the checks wait for that request.
        waitFor(() -> !detail.getReqInProcess());
        // not a result of that search: no neighbours; Book books this spot
        assertEquals("", shown(detail, R.id.gauche_val));
        assertEquals("", shown(detail, R.id.droit_val));
        detail.findViewById(R.id.bt_book).performClick();
        MPBookingActivity form = next(detail, MPBookingActivity.class);
        assertEquals("35 Avenue de Suffren, 75007 Paris", ((TextView) form.findViewById(R.id.parking_address)).getText().toString());
        // The detail behind the booking form still shows the spot it was opened with.
        assertEquals("Garages Durand", shown(detail, R.id.parking_title));
        assertEquals("35 Avenue de Suffren, 75007 Paris", shown(detail, R.id.parking_address));
        assertEquals("Free shuttle to the Eiffel Tower every 20 minutes from 8am to 8pm.", shown(detail, R.id.spot_shuttle));
        assertEquals(View.GONE, detail.findViewById(R.id.ct_special_offer).getVisibility());
        // The price reads "n/c" for a spot opened by id.
        assertEquals("n/c", shown(detail, R.id.parking_price));
    }
}
