package com.solvalia.solvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest extends RunningApp {

    @Test
    public void howToPagesSwipeAndFindCloses() {
        MPHowToActivity howTo = start(MPHowToActivity.class);
        ViewPager pager = (ViewPager) howTo.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(howTo.getString(R.string.howto_1), ((TextView) pager.getChildAt(0).findViewById(R.id.description)).getText().toString());
        pager.setCurrentItem(2);
        assertEquals(2, pager.getCurrentItem());
        howTo.findViewById(R.id.bt_find).performClick();
        assertTrue(howTo.isFinishing());
    }

    @Test
    public void termsShowAndClose() {
        MPTermsActivity terms = start(MPTermsActivity.class);
        assertEquals("Terms of use", ((TextView) terms.findViewById(R.id.title)).getText().toString());
        assertTrue(((TextView) terms.findViewById(R.id.terms)).getText().length() > 200);
        terms.findViewById(R.id.bt_close).performClick();
        assertTrue(terms.isFinishing());
    }

    @Test
    public void addSpotOpensTheAddSpotPage() {
        Intent intent = new Intent().putExtra("url", "https://www.solvalia.com/webview/en/carpark/add");
        MPAddSpotActivity addSpot = start(MPAddSpotActivity.class, intent);
        assertEquals("Add a spot", addSpot.getTitle().toString());
        WebView page = (WebView) addSpot.findViewById(R.id.wv);
        assertEquals("https://www.solvalia.com/webview/en/carpark/add", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void testScreenInflatesTheTestLayout() {
        MPTestActivity test = start(MPTestActivity.class);
        assertEquals("Test", test.getTitle().toString());
        android.view.ViewGroup content = (android.view.ViewGroup) test.findViewById(android.R.id.content);
        android.view.ViewGroup screen = (android.view.ViewGroup) content.getChildAt(0);
        assertEquals(test.getString(R.string.lblb_test_screen), ((TextView) screen.getChildAt(0)).getText().toString());
    }

    @Test
    public void screensAndLoginsAreTracked() {
        MPPreSearchActivity home = start(MPPreSearchActivity.class);
        logIn(home, "driver@solvalia.test", "wrong");
        logIn(home, "driver@solvalia.test", "driver123");
        StringBuilder hits = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
            hits.append(item.msg).append('\n');
        }
        assertTrue(hits.toString(), hits.toString().contains("screen=android - Home hit={type=screenview}"));
        assertTrue(hits.toString().contains("action:login"));
        assertTrue(hits.toString().contains("label=failure"));
        assertTrue(hits.toString().contains("user_email:driver@solvalia.test"));
        assertTrue(hits.toString().contains("label=success"));
    }
}
