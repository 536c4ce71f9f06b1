/*
 * Drives the no-result screen end to end. A city search that finds nothing opens the screen, and
 * the e-mail typed there is checked before it is sent. A valid e-mail reaches the stub server
 * tagged with the searched city, or with the position text after an around-me search. Signups are
 * read back from the stub server's private list through reflection, and waitFor polls until each
 * asynchronous send has landed.
 */
package com.solvalia.solvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.solvalia.stub.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NoResultTest extends RunningApp {

    /**
     * Reads the stub server's private "signups" field by reflection. The list returned is the
     * server's own, so each later call sees entries added since. Any reflection failure is
     * rethrown unchecked, which fails the test instead of needing a throws clause.
     */
    @SuppressWarnings("unchecked")
    private List<JsonObject> signups() {
        try {
            Field f = ApiServer.class.getDeclaredField("signups");
            f.setAccessible(true);
            return (List<JsonObject>) f.get(server);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void nothingFoundTakesAnEmailForTheCity() {
        MPPreSearchActivity home = start(MPPreSearchActivity.class);
        searchFor(home, "Marseille");
        MPNoResultActivity noResult = next(home, MPNoResultActivity.class);
        assertEquals("No spot is available near Marseille yet. Leave your e-mail and we will let you know when one is.",
                ((TextView) noResult.findViewById(R.id.no_result_getting)).getText().toString());

        // an invalid email: an alert, the screen stays
        TextView email = (TextView) noResult.findViewById(R.id.user_email);
        // "daniel@" has no domain part, so the send is refused with the "Invalid e-mail" alert and
        // the activity does not finish.
        email.setText("daniel@");
        noResult.findViewById(R.id.bt_send).performClick();
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Invalid e-mail", shadowOf(alert).getTitle().toString());
        assertFalse(noResult.isFinishing());

        // a valid one: sent for that city, the screen closes
        email.setText("daniel@solvalia.test");
        noResult.findViewById(R.id.bt_send).performClick();
        assertTrue(noResult.isFinishing());
        // The screen finishes before the send completes, so the signup is read only once the
        // server's list has become non-empty.
        waitFor(() -> !signups().isEmpty());
        JsonObject signup = signups().get(0);
        assertEquals("daniel@solvalia.test", signup.get("email").getAsString());
        assertEquals("Marseille", signup.get("city").getAsString());

        // around me where nothing is near: the screen names the position, the email is sent for it
        locateAt(44.8378, -0.5792);
        home.findViewById(R.id.bt_around_me).performClick();
        MPSearchActivity results = next(home, MPSearchActivity.class);
        // The results screen moves on to the no-result screen only after its search has answered,
        // so the test waits for a started activity before calling next.
        waitFor(() -> shadowOf(results).peekNextStartedActivity() != null);
        MPNoResultActivity nothingNear = next(results, MPNoResultActivity.class);
        assertEquals("No spot is available near 44.8378, -0.5792 yet. Leave your e-mail and we will let you know when one is.",
                ((TextView) nothingNear.findViewById(R.id.no_result_getting)).getText().toString());
        ((TextView) nothingNear.findViewById(R.id.user_email)).setText("daniel@solvalia.test");
        nothingNear.findViewById(R.id.bt_send).performClick();
        // The test waits for size 2 rather than non-empty because the Marseille signup already
        // sits at index 0, so the new entry is at index 1.
        waitFor(() -> signups().size() == 2);
        assertEquals("44.8378, -0.5792", signups().get(1).get("city").getAsString());
    }
}
