/*
 * Checks the launcher's first screen: the "Home" title, the address field, and the from and to
 * hour texts, which must equal the MPFilterSearch singleton's times formatted by its own
 * formatedTime. It also checks that the search and around-me buttons are shown and that the
 * logged-out menu entry is present.
 */
package com.solvalia.solvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.solvalia.solvalia.api.MPFilterSearch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends RunningApp {

    @Test
    public void launcherShowsHome() {
        MPPreSearchActivity home = start(MPPreSearchActivity.class);
        assertEquals("Home", home.getTitle().toString());
        assertNotNull(home.findViewById(R.id.address));
        MPFilterSearch filters = MPFilterSearch.getInstance();
        // The expected texts are built from the same singleton and formatter, not fixed strings,
        // so the test holds whatever times the filter starts with.
        assertEquals(filters.formatedTime(filters.getFrom()), ((TextView) home.findViewById(R.id.from_hour)).getText().toString());
        assertEquals(filters.formatedTime(filters.getTo()), ((TextView) home.findViewById(R.id.to_hour)).getText().toString());
        assertTrue(home.findViewById(R.id.bt_search).isShown());
        assertTrue(home.findViewById(R.id.bt_around_me).isShown());
        // the side menu is in the window, logged out
        assertNotNull(home.findViewById(R.id.mnl_logme));
    }
}
