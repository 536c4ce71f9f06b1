/*
 * Covers sign-up and login with Facebook and Google accounts injected through the SDK test hooks.
 * Each provider test creates an account from the create-user screen and shows that the provider id
 * does not work as an email password. It then logs in with the provider from the home menu and
 * from the login screen, checking the MPUser singleton and the default shared preferences each
 * time. Two more tests cover the service refusing a sign-up without an email, and a provider
 * account that no user is linked to.
 */
package com.solvalia.solvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.facebook.Session;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.model.people.Person;
import com.solvalia.solvalia.api.MPUser;
import com.special.ResideMenu.ResideMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SocialLoginTest extends RunningApp {

    private static SharedPreferences prefs(Activity screen) {
        // The application's default preferences, where the app keeps the "login", "provider" and
        // "pwd" keys read below.
        return PreferenceManager.getDefaultSharedPreferences(screen.getApplicationContext());
    }

    /** Opens the menu (rebuilt on open) and reads its greeting. */
    private static String greeting(MPUserManager screen) {
        // Opening the menu rebuilds it, so the greeting reflects whoever is logged in now.
        screen.getResideMenu().openMenu(ResideMenu.DIRECTION_RIGHT);
        return ((TextView) screen.findViewById(R.id.ml_hoi)).getText().toString();
    }

    private static void logOutFromMenu(MPUserManager screen) {
        screen.getResideMenu().openMenu(ResideMenu.DIRECTION_RIGHT);
        screen.findViewById(R.id.ml_not_you).performClick();
        // Guards each later step by making sure the logout really took effect.
        assertFalse(MPUser.getInstance().isLoggedIn());
    }

    /** The Google button starts the sign-in resolution; the user picks the account (RESULT_OK). */
    private static void pickGoogleAccount(MPUserManager screen, int button) {
        screen.findViewById(button).performClick();
        // The button starts an activity for result; its action identifies the Google sign-in.
        Intent signIn = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.SIGN_IN", signIn.getAction());
        // Returning RESULT_OK stands for the user picking the account, which lets the screen go on
        // connecting.
        shadowOf(screen).receiveResult(signIn, Activity.RESULT_OK, null);
    }

    @Test
    public void facebookSignUpThenLogInFromMenuAndLoginScreen() {
        // Arguments are id, first name, last name, email and gender; this user shares all of them.
        Session.setTestUser("fb-7001", "Fanny", "Blue", "fanny@mail.test", "female");
        MPCreateUserActivity create = start(MPCreateUserActivity.class);
        create.findViewById(R.id.bt_fb).performClick();
        // The create screen finishes on success, so waiting for that covers the request.
        waitFor(() -> create.isFinishing());
        MPUser me = MPUser.getInstance();
        assertEquals("Fanny", me.getFirstName());
        assertEquals("fanny@mail.test", me.getEmail());
        // A shared "female" gender is stored as "ms".
        assertEquals("ms", me.getSexe());
        assertEquals("facebook", prefs(create).getString("provider", null));
        // For a Facebook sign-up, the provider id is kept under "pwd".
        assertEquals("fb-7001", prefs(create).getString("pwd", null));

        // the Facebook id is no password for the account
        MPPreSearchActivity home = start(MPPreSearchActivity.class);
        logOutFromMenu(home);
        // Logging in with the provider id as a password leaves the user logged out.
        logIn(home, "fanny@mail.test", "fb-7001");
        assertFalse(MPUser.getInstance().isLoggedIn());

        // the linked account logs in from the menu's Facebook button
        home.findViewById(R.id.mnl_fb).performClick();
        waitFor(() -> MPUser.getInstance().isLoggedIn());
        assertEquals("Hi Fanny!", greeting(home));

        // and from the login screen
        logOutFromMenu(home);
        MPLoginActivity login = start(MPLoginActivity.class);
        login.findViewById(R.id.bt_fb).performClick();
        waitFor(() -> login.isFinishing());
        assertEquals("fanny@mail.test", MPUser.getInstance().getEmail());
        // After a provider login, "login" holds the provider's name.
        assertEquals("facebook", prefs(login).getString("login", null));
    }

    @Test
    public void googleSignUpThenLogInFromMenuAndLoginScreen() {
        MPCreateUserActivity create = start(MPCreateUserActivity.class);
        // The test account is set after the screen is built but before the button is tapped.
        PlusClient.setTestAccount("gina@mail.test", "g-8002", "Gina", "Green", Person.Gender.FEMALE);
        pickGoogleAccount(create, R.id.bt_google);
        waitFor(() -> create.isFinishing());
        assertEquals("Gina", MPUser.getInstance().getFirstName());
        assertEquals("gina@mail.test", MPUser.getInstance().getEmail());
        assertEquals("google", prefs(create).getString("provider", null));

        MPPreSearchActivity home = start(MPPreSearchActivity.class);
        logOutFromMenu(home);
        logIn(home, "gina@mail.test", "g-8002");
        assertFalse(MPUser.getInstance().isLoggedIn());
        pickGoogleAccount(home, R.id.mnl_google);
        waitFor(() -> MPUser.getInstance().isLoggedIn());
        assertEquals("Hi Gina!", greeting(home));

        logOutFromMenu(home);
        MPLoginActivity login = start(MPLoginActivity.class);
        pickGoogleAccount(login, R.id.bt_google);
        waitFor(() -> login.isFinishing());
        assertEquals("gina@mail.test", MPUser.getInstance().getEmail());
        // After a Google login, "pwd" holds the Google id.
        assertEquals("g-8002", prefs(login).getString("pwd", null));
    }

    @Test
    public void facebookSignUpWithoutSharedEmailOrGender() {
        // neither shared: the service asks for the email
        Session.setTestUser("fb-7003", "Hugo", "Grey", null, null);
        MPCreateUserActivity create = start(MPCreateUserActivity.class);
        create.findViewById(R.id.bt_fb).performClick();
        // Polls until some dialog exists; the request must first fail on the service.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The message is the app's failure prefix followed by the service's own text.
        assertEquals(create.getString(R.string.ws_success_false) + " Please enter a valid email address.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(MPUser.getInstance().isLoggedIn());

        // the email shared, not the gender: the account is made
        Session.setTestUser("fb-7003", "Hugo", "Grey", "hugo@mail.test", null);
        MPCreateUserActivity again = start(MPCreateUserActivity.class);
        again.findViewById(R.id.bt_fb).performClick();
        waitFor(() -> again.isFinishing());
        assertEquals("hugo@mail.test", MPUser.getInstance().getEmail());
        // When no gender is shared, the account is made as "mr".
        assertEquals("mr", MPUser.getInstance().getSexe());
    }

    @Test
    public void unlinkedProviderAccountIsRefused() {
        Session.setTestUser("fb-9009", "Nobody", "Here", "nobody@mail.test", "male");
        MPLoginActivity login = start(MPLoginActivity.class);
        login.findViewById(R.id.bt_fb).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(login.getString(R.string.ws_success_false) + " No account is linked to this facebook login.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(MPUser.getInstance().isLoggedIn());
        assertFalse(login.isFinishing());
        // A refused login writes no preference at all.
        assertTrue(prefs(login).getAll().isEmpty());
    }
}
