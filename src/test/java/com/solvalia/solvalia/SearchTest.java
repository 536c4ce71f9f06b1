package com.solvalia.solvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends RunningApp {

    @Test
    public void searchByAddressListsOffers() throws Exception {
        FileWriter places = new FileWriter(new File(Environment.getExternalStorageDirectory(), "en_autocomplete.json"));
        places.write("{\"list\":[{\"title\":\"Gare de Lyon\"},{\"title\":\"Gare du Nord\"},{\"title\":\"Opéra\"}]}");
        places.close();
        MPPreSearchActivity home = start(MPPreSearchActivity.class);
        AutoCompleteTextView address = (AutoCompleteTextView) home.findViewById(R.id.address);
        waitFor(() -> address.getAdapter().getCount() == 3);
        address.setText("gare");
        waitFor(() -> address.getAdapter().getCount() == 2);
        View row = address.getAdapter().getView(0, null, null);
        assertEquals("Gare de Lyon", ((TextView) row.findViewById(R.id.row_title)).getText().toString());

        address.setText("Gare de Lyon");
        home.findViewById(R.id.bt_search).performClick();
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        MPSearchActivity results = next(home, MPSearchActivity.class);
        ListView list = (ListView) results.findViewById(android.R.id.list);
        ListAdapter rows = list.getAdapter();
        assertTrue(rows.getCount() >= 3);
    }
}
