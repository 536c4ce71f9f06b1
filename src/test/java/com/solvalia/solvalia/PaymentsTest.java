/*
 * Follows adding a card from the payments screen. It checks the existing card in the list, then
 * the web view opened on the stub service's add-card page. A scan link starts card.io only while
 * that page is loaded, and the scan result is injected into the page as a fillForm JavaScript
 * call. A form post then returns a redirect whose URL closes the page. The payments activity is
 * built by hand with an ActivityController so it can be paused while the web view screen runs,
 * then resumed to show the refreshed list.
 */
package com.solvalia.solvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvalia.application.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

// card.io's classes carry no stack map frames (built for dex): the sandbox rewrites them with frames
@Config(instrumentedPackages = "io.card.payment")
@RunWith(RobolectricTestRunner.class)
public class PaymentsTest extends RunningApp {

    @Test
    public void scannedCardIsAddedAndListed() throws Exception {
        // a review posted today: no review form on the way
        MyApplication.getAppContext().getSharedPreferences(MyApplication.preference, Context.MODE_PRIVATE)
                .edit().putLong("lastReview", System.currentTimeMillis()).commit();
        MPPreSearchActivity home = start(MPPreSearchActivity.class);
        logIn(home, "driver@solvalia.test", "driver123");
        home.findViewById(R.id.ml_ct_payment).performClick();
        // The started intent is taken and checked by class name, then launched through
        // ActivityController so the test keeps control of the payments screen's pause and resume.
        Intent toPayments = shadowOf(home).getNextStartedActivity();
        assertEquals(MPPaymentsActivity.class.getName(), toPayments.getComponent().getClassName());
        ActivityController<MPPaymentsActivity> payments = Robolectric.buildActivity(MPPaymentsActivity.class, toPayments).setup();
        ListView cards = (ListView) payments.get().findViewById(R.id.list_cb);
        // The card list fills asynchronously. Waiting for exactly one row makes the check on the
        // masked number stable.
        waitFor(() -> cards.getAdapter() != null && cards.getAdapter().getCount() == 1);
        assertEquals("XXXX-XXXX-XXXX-4242", rowText(cards, 0));

        // add card: the service's card page in the web view
        payments.get().findViewById(R.id.bt_add_cb).performClick();
        // The pause stands for the payments screen going behind the web view. The resume at the
        // end stands for coming back to it, after which the new card is expected.
        payments.pause();
        MPWebviewActivity page = next(payments.get(), MPWebviewActivity.class);
        WebView wv = (WebView) page.findViewById(R.id.wv);
        assertEquals(server.base() + "/webview/en/credit_card/2/add", shadowOf(wv).getLastLoadedUrl());

        // a page of another site that asks for a scan starts none
        wv.loadUrl("http://elsewhere.test/pay");
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "mobyparkapp::scan"));
        assertNull(shadowOf(page).getNextStartedActivity());
        // Reloading the add-card page puts the web view back on the page from which a scan is
        // allowed.
        wv.loadUrl(server.base() + "/webview/en/credit_card/2/add");

        // the page's scan link starts card.io; its result fills the page's form
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "mobyparkapp::scan"));
        Intent scan = shadowOf(page).getNextStartedActivity();
        assertEquals(CardIOActivity.class.getName(), scan.getComponent().getClassName());
        Intent scanned = new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT,
                new CreditCard("4111111111111111", 9, 2031, "123", null, null));
        // The card is built with expiry month 9 and year 2031, and fillForm receives "09" and
        // "31". So the month is padded to two digits and only the year's last two digits are kept.
        shadowOf(page).receiveResult(scan, Activity.RESULT_OK, scanned);
        assertEquals("javascript:fillForm('4111111111111111','09','31','123');", shadowOf(wv).getLastLoadedUrl());

        // the page posts the filled form to the service, which leads to mobyparkapp::addCard::1
        HttpURLConnection post = (HttpURLConnection) new URL(server.base() + "/webview/en/credit_card/2/add").openConnection();
        // Redirects are not followed, so the 302 answer's Location header can be read and handed
        // to the web view client by hand.
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            // The body is URL-encoded form fields in the same two-digit month and year format that
            // fillForm supplied.
            out.write("number=4111111111111111&month=09&year=31&cvv=123".getBytes("UTF-8"));
        }
        assertEquals(302, post.getResponseCode());
        String done = post.getHeaderField("Location");
        // Handing that Location URL to the web view client is what finishes the page.
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, done));
        assertTrue(page.isFinishing());

        // back on the cards list, the new card shows
        payments.resume();
        // After resume the list shows the new card in second place, masked down to its last four
        // digits.
        waitFor(() -> cards.getAdapter().getCount() == 2);
        assertEquals("XXXX-XXXX-XXXX-1111", rowText(cards, 1));
    }

    private static String rowText(ListView list, int i) {
        // Each row view of the cards adapter is itself a TextView, so getView's result is cast
        // directly.
        return ((TextView) list.getAdapter().getView(i, null, list)).getText().toString();
    }
}
