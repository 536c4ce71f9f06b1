/*
 * Base for the app's Robolectric tests: before each test it starts a fresh ApiServer, points the
 * app at it through a system property, and clears the user and search singletons and the Facebook
 * and Google test accounts; after each test it stops the server. Subclasses drive screens with
 * start and next, prepare data with logIn, book, searchFor and locateAt, and wait for asynchronous
 * work with waitFor. waitFor is the one place the main looper is run while background requests
 * finish, and every other helper that waits relies on it.
 */
package com.solvalia.solvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.facebook.Session;
import com.google.android.gms.plus.PlusClient;
import com.google.gson.JsonObject;
import com.solvalia.solvalia.api.MPApiClient;
import com.solvalia.solvalia.api.MPFilterSearch;
import com.solvalia.solvalia.api.MPUser;
import com.solvalia.stub.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

/**
 * The app as a user runs it: a fresh stand-in web service, the app pointed at it, and no state
 * left from an earlier test in the app's singletons or the sign-in stand-ins.
 */
public abstract class RunningApp {
    /**
     * Assigned in startServer, so it is only usable inside a test.
     */
    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        // Sends Android log output to standard out, where it shows with the test run.
        org.robolectric.shadows.ShadowLog.stream = System.out;
        server = ApiServer.start(0);
        // Set before any activity is built, so that the app reads the new server's base from it.
        System.setProperty("solvalia.uri_base", server.base());
        // Nulling the static instance makes the next getInstance build a fresh object, so a login
        // from an earlier test does not carry over.
        reset(MPUser.class, "mInstance");
        reset(MPFilterSearch.class, "mInstance");
        PlusClient.clearTestAccount();
        Session.clearTestUser();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The fields are private statics, so access is forced; set(null, null) passes a null owner
     * because the field is static.
     */
    private static void reset(Class<?> singleton, String field) throws Exception {
        Field f = singleton.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Runs the main looper until cond holds, while the network answers. */
    protected static void waitFor(BooleanSupplier cond) {
        // The deadline is 15 seconds from the first call.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling before each check runs callbacks that finished requests have posted; the 20
            // ms sleep between rounds gives background threads time.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which ends the loop.
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static <T extends Activity> T start(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The screen that from opened last, started from its intent. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> screen) {
        // getNextStartedActivity consumes the recorded intent, so a second call yields the one
        // after it, or null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen opened", intent);
        // Compares full class names, so a screen of the wrong type fails here rather than in a
        // cast.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return start(screen, intent);
    }

    /** The device's last known network position. */
    protected static void locateAt(double latitude, double longitude) {
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        // Sets only the last known fix, and only for the network provider.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
    }

    /** Types the address on the home screen and searches, until the next screen opens. */
    protected static void searchFor(MPPreSearchActivity home, String address) {
        ((TextView) home.findViewById(R.id.address)).setText(address);
        home.findViewById(R.id.bt_search).performClick();
        // Waits until the search has started a screen; peek leaves the intent for next() to take.
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
    }

    /** Books through the app's API client with the driver's card; returns the booking. */
    protected static JsonObject book(String carParkId, long from, long to) {
        // Dates are formatted with the search filter's web-service format, the same one the app
        // uses.
        MPFilterSearch f = MPFilterSearch.getInstance();
        HashMap<String, String> p = new HashMap<>();
        p.put("carParkId", carParkId);
        p.put("startingDate", f.getWSDateTime(new Date(from)));
        p.put("endingDate", f.getWSDateTime(new Date(to)));
        p.put("cardToken", "501");
        // A one-slot array lets the callback lambda hand its result back, since captured locals
        // must be effectively final.
        JsonObject[] answer = new JsonObject[1];
        MPApiClient.getInstance().book("test", p, r -> answer[0] = r, null);
        waitFor(() -> answer[0] != null);
        // Fails the test unless the service reports success; the returned object is the "result"
        // member.
        assertTrue(answer[0].get("success").getAsBoolean());
        return answer[0].getAsJsonObject("result");
    }

    /** Logs in through the app's own login call and waits for the answer. */
    protected static void logIn(MPUserManager screen, String email, String pwd) {
        screen.logMeWithEmailPassword(email, pwd);
        // The request flag clears once the login answer has been handled, whether or not it
        // succeeded.
        waitFor(() -> !screen.getReqInProcess());
    }
}
