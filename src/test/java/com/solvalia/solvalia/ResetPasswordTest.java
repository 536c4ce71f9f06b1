/*
 * Tests the password reset screen, reached from the login screen's forgot link. A known e-mail
 * shows the service's message in an alert and closes the screen only after that alert is
 * acknowledged. A malformed e-mail gets a local alert and sends no request. An unknown e-mail gets
 * a toast and keeps the screen open.
 */
package com.solvalia.solvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest extends RunningApp {

    private static String alertText() {
        // Returns the message of the most recent alert dialog, whichever screen showed it.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void knownEmailGetsTheServiceMessageThenCloses() {
        MPLoginActivity login = start(MPLoginActivity.class);
        login.findViewById(R.id.forgot).performClick();
        MPResetPwdActivity reset = next(login, MPResetPwdActivity.class);
        ((EditText) reset.findViewById(R.id.email)).setText("driver@solvalia.test");
        reset.findViewById(R.id.bt_reset).performClick();
        // getReqInProcess turns false once the service's answer has been handled, so the alert is
        // read only after that.
        waitFor(() -> !reset.getReqInProcess());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A link to reset your password has been sent to driver@solvalia.test.", alertText());
        assertFalse(reset.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the button click posted, after which the screen is
        // finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reset.isFinishing());
    }

    @Test
    public void invalidOrUnknownEmailIsRefused() {
        MPResetPwdActivity reset = start(MPResetPwdActivity.class);
        EditText email = (EditText) reset.findViewById(R.id.email);
        email.setText("driver@");
        reset.findViewById(R.id.bt_reset).performClick();
        // A malformed address is refused before any request: the reset alert shows and
        // getReqInProcess never becomes true.
        assertEquals(reset.getString(R.string.alert_reset_pwd_description), alertText());
        assertFalse(reset.getReqInProcess());

        email.setText("nobody@solvalia.test");
        reset.findViewById(R.id.bt_reset).performClick();
        waitFor(() -> !reset.getReqInProcess());
        // The toast text is the ws_success_false string, a space, then the service's own message.
        assertEquals(reset.getString(R.string.ws_success_false) + " No account uses this email address.",
                ShadowToast.getTextOfLatestToast());
        assertFalse(reset.isFinishing());
    }
}
