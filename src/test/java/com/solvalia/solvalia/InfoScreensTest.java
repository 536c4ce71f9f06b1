/*
 * Smoke-tests the informational screens and side features: the three-page how-to pager, the terms
 * screen, the add-a-spot web page and the plain test screen. It also checks the analytics lines
 * written under the "Tracker" log tag. The add-spot test posts the web form itself over HTTP to
 * the test server. It then searches for the new address through the app, which ties the web form
 * and the search together.
 */
package com.solvalia.solvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest extends RunningApp {

    @Test
    public void howToPagesSwipeAndFindCloses() {
        MPHowToActivity howTo = start(MPHowToActivity.class);
        ViewPager pager = (ViewPager) howTo.findViewById(R.id.pager);
        // The how-to pager has exactly three pages.
        assertEquals(3, pager.getAdapter().getCount());
        // The first page's child holds the first how-to text.
        assertEquals(howTo.getString(R.string.howto_1), ((TextView) pager.getChildAt(0).findViewById(R.id.description)).getText().toString());
        pager.setCurrentItem(2);
        assertEquals(2, pager.getCurrentItem());
        // The find button closes the how-to from any page, here from the last.
        howTo.findViewById(R.id.bt_find).performClick();
        assertTrue(howTo.isFinishing());
    }

    @Test
    public void termsShowAndClose() {
        MPTermsActivity terms = start(MPTermsActivity.class);
        assertEquals("Terms of use", ((TextView) terms.findViewById(R.id.title)).getText().toString());
        // Only checks that the terms have substantial text, more than 200 characters, not their
        // wording.
        assertTrue(((TextView) terms.findViewById(R.id.terms)).getText().length() > 200);
        terms.findViewById(R.id.bt_close).performClick();
        assertTrue(terms.isFinishing());
    }

    @Test
    public void addSpotPageAddsASpotThatASearchFinds() throws Exception {
        MPPreSearchActivity home = start(MPPreSearchActivity.class);
        // The add-spot entry is reached from the menu while logged in.
        logIn(home, "owner@solvalia.test", "owner123");
        home.findViewById(R.id.ml_ct_spot).performClick();
        MPAddSpotActivity addSpot = next(home, MPAddSpotActivity.class);
        assertEquals("Add a spot", addSpot.getTitle().toString());
        // The web view loads the English add page from the test server's base address.
        String url = shadowOf((WebView) addSpot.findViewById(R.id.wv)).getLastLoadedUrl();
        assertEquals(server.base() + "/webview/en/carpark/add", url);

        // the page's form, posted as the web view posts it: the spot is online and a search there lists it
        HttpURLConnection post = (HttpURLConnection) new URL(url).openConnection();
        // Setting output turns the connection into a POST.
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            // The body is URL-encoded, so the "@" in the email is sent as "%40" and spaces as "+".
            out.write("email=owner%40solvalia.test&address=3+Quai+Tilsitt&town=Lyon&latitude=45.759&longitude=4.827&rate=1.5".getBytes("UTF-8"));
        }
        // The server's reply page confirms that the spot was published.
        assertTrue(new String(post.getInputStream().readAllBytes(), "UTF-8").contains("Your spot is online"));
        // Searching the same address must list the new spot first.
        searchFor(home, "3 Quai Tilsitt");
        ListView list = (ListView) next(home, MPSearchActivity.class).findViewById(android.R.id.list);
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("3 Quai Tilsitt\nLyon", ((TextView) first.findViewById(R.id.rlp_address)).getText().toString());
        // The rate of 1.5 € an hour over the default 24-hour stay gives 36 €.
        assertEquals("36 €", ((TextView) first.findViewById(R.id.rlp_price)).getText().toString());
    }

    @Test
    public void testScreenInflatesTheTestLayout() {
        MPTestActivity test = start(MPTestActivity.class);
        assertEquals("Test", test.getTitle().toString());
        android.view.ViewGroup content = (android.view.ViewGroup) test.findViewById(android.R.id.content);
        // The test layout is the first child of the content frame, and its first child holds the
        // label text.
        android.view.ViewGroup screen = (android.view.ViewGroup) content.getChildAt(0);
        assertEquals(test.getString(R.string.lbl_test_screen), ((TextView) screen.getChildAt(0)).getText().toString());
    }

    @Test
    public void screensAndLoginsAreTracked() {
        MPPreSearchActivity home = start(MPPreSearchActivity.class);
        // A failed login followed by a successful one, so both outcomes appear in the log.
        logIn(home, "driver@solvalia.test", "wrong");
        logIn(home, "driver@solvalia.test", "driver123");
        StringBuilder hits = new StringBuilder();
        // Every message logged under the "Tracker" tag is gathered, one per line, so that one
        // string can be searched.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
            hits.append(item.msg).append('\n');
        }
        assertTrue(hits.toString(), hits.toString().contains("screen=android - Home hit={type=screenview}"));
        // A login hit is a run of lines: "attempt:" with a 10-character date of digits and dashes
        // and an HH:MM time, then "action:login", then "user_id:2". (?s) lets ".*" run across
        // newlines.
        assertTrue(hits.toString(), hits.toString().matches("(?s).*\nattempt:[-0-9]{10} \\d\\d:\\d\\d\naction:login\nuser_id:2\n.*"));
        assertTrue(hits.toString().contains("label=failure"));
        assertTrue(hits.toString().contains("user_email:driver@solvalia.test"));
        assertTrue(hits.toString().contains("label=success"));
    }
}
