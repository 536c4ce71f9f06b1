/*
 * Drives the profile edit screen against the test service. It edits text fields, the gender radio,
 * the birth date dialog and the phone screen, picks a photo from the camera or the gallery,
 * submits, and checks MPUser and the uploaded avatar's bytes. Media is a content provider
 * registered under the authority "media": query answers any URI with one row holding path, and
 * call returns a file URI for the path it is given. choosePhoto opens the add-photo dialog,
 * presses one button, runs the main looper and returns the last intent started for result, or
 * null. receiveResult then delivers what the camera or gallery would return.
 */
package com.solvalia.solvalia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.solvalia.solvalia.api.MPUser;
import com.special.ResideMenu.ResideMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UpdateProfileTest extends RunningApp {

    /**
     * The device's media store: gives the gallery's picked image its file path, and scans the file
     * a camera intent names (the platform does this when such an intent starts).
     */
    public static class Media extends ContentProvider {
        /**
         * Static, so every query sees the same value whatever URI it is given;
         * galleryPhotoIsUploaded sets it to the picked file before registering the provider.
         */
        static String path;
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores method and extras: any call returns a Bundle whose EXTRA_STREAM is the file URI
         * of arg.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return scanned;
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // A single DATA column with exactly one row, so a caller that moves to the first row
            // and reads DATA gets path whatever projection it asked for.
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            c.addRow(new Object[]{path});
            return c;
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        /**
         * insert, delete and update change nothing and report no row.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Reads the whole response body into memory, both to write test pictures and to download the
     * uploaded avatar for comparison.
     */
    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void setText(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Add photo, then the dialog's button (library or take); returns what that started for result. */
    private static Intent choosePhoto(MPUpdateUserActivity profile, int which) {
        profile.findViewById(R.id.bt_add_photo).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        // Running the looper lets work posted by the button click, such as starting the intent,
        // happen before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent last = null;
        // Drains every intent recorded so far, so none is left over for the next call. Only
        // request codes of 0 or more are kept, the last one winning. A plain startActivity is
        // recorded with -1 and is skipped, and a button that starts nothing gives null.
        for (ShadowActivity.IntentForResult i; (i = shadowOf(profile).getNextStartedActivityForResult()) != null; ) {
            if (i.requestCode >= 0) {
                last = i.intent;
            }
        }
        return last;
    }

    @Test
    public void profileEditsAndCameraPhotoAreSaved() throws Exception {
        MPPreSearchActivity home = start(MPPreSearchActivity.class);
        logIn(home, "driver@solvalia.test", "driver123");
        home.getResideMenu().openMenu(ResideMenu.DIRECTION_RIGHT);
        home.findViewById(R.id.ml_ct_profile).performClick();
        // The intent home started for result is replayed into a controller the test keeps, so it
        // can pause and resume the profile later.
        Intent opened = shadowOf(home).getNextStartedActivityForResult().intent;
        ActivityController<MPUpdateUserActivity> ctl = Robolectric.buildActivity(MPUpdateUserActivity.class, opened).setup();
        MPUpdateUserActivity profile = ctl.get();
        Robolectric.setupContentProvider(Media.class, "media");
        assertEquals("Daniel", text(profile, R.id.user_firstname));
        assertEquals("Bernard", text(profile, R.id.lastname));
        assertEquals("driver@solvalia.test", text(profile, R.id.email));
        assertEquals("+33 612345678", text(profile, R.id.phone));
        assertEquals("1 Jun 2014", text(profile, R.id.member_since));
        assertEquals("07/03/1985", text(profile, R.id.birthdate));
        // An unverified phone shows the verify text in place of a status.
        assertEquals(profile.getString(R.string.MPUpdateUserActivity_verify), text(profile, R.id.user_phone_verified));
        assertTrue(((RadioButton) profile.findViewById(R.id.radio_mr)).isChecked());

        setText(profile, R.id.firstname, "Dan");
        profile.findViewById(R.id.radio_mss).performClick();
        setText(profile, R.id.description, "Quiet driver");
        // birth date through the date dialog
        profile.findViewById(R.id.birthdate).requestFocus();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero: 11 is December, so 1990, 11, 25 must show as
        // "25/12/1990".
        date.updateDate(1990, 11, 25);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("25/12/1990", text(profile, R.id.birthdate));
        // phone through the phone screen
        profile.findViewById(R.id.phone).requestFocus();
        MPPhoneActivity phone = next(profile, MPPhoneActivity.class);
        setText(phone, R.id.phone, "698765432");
        phone.findViewById(R.id.bt_set_phone).performClick();
        // Pausing and resuming the profile is what the test relies on to show the new phone. The
        // expected text adds the "+33 " prefix to the nine typed digits.
        ctl.pause().resume();
        assertEquals("+33 698765432", text(profile, R.id.phone));
        // a photo from the camera, written where the app asked
        Intent camera = choosePhoto(profile, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Files.write(shot.toPath(), fetch(server.base() + "/pictures/camera.png"));
        // The result carries no data Intent, because a camera result leaves its picture only in
        // the file written above.
        shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);

        profile.findViewById(R.id.bt_ok).performClick();
        // Saving ends with the screen finishing, so waiting for isFinishing also waits for the
        // upload and update requests.
        waitFor(() -> profile.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        MPUser me = MPUser.getInstance();
        assertEquals("Dan", me.getFirstName());
        assertEquals("mss", me.getSexe());
        assertEquals("25/12/1990", me.getBirthAsString());
        assertEquals("Quiet driver", me.getDescription());
        assertEquals("+33 698765432", me.getFullPhoneNumber());
        assertTrue(me.getAvatar().startsWith(server.base() + "/uploads/"));
        // The avatar served under /uploads/ must hold the same bytes that were written as the
        // camera shot.
        assertArrayEquals(Files.readAllBytes(shot.toPath()), fetch(me.getAvatar()));

        // back home, the menu greets the new name
        shadowOf(home).receiveResult(opened, Activity.RESULT_OK, null);
        home.getResideMenu().openMenu(ResideMenu.DIRECTION_RIGHT);
        assertEquals("Hi Dan!", text(home, R.id.ml_hoi));
    }

    @Test
    public void invalidEmailAlertsThenPlainUpdateIsSaved() {
        MPPreSearchActivity home = start(MPPreSearchActivity.class);
        logIn(home, "reviewer@solvalia.test", "reviewer123");
        MPUpdateUserActivity profile = start(MPUpdateUserActivity.class);
        setText(profile, R.id.email, "reviewer@");
        profile.findViewById(R.id.bt_ok).performClick();
        // The format check runs on the device: the alert shows the no_email text with a trailing
        // newline, and no request starts, as the next line confirms.
        assertEquals(profile.getString(R.string.no_email) + "\n",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(profile.getReqInProcess());

        // an email another account uses: the service's refusal
        setText(profile, R.id.email, "owner@solvalia.test");
        profile.findViewById(R.id.bt_ok).performClick();
        waitFor(() -> !profile.getReqInProcess());
        // The service's refusal is shown as a toast: the ws_success_false text, one space, then
        // the service's message.
        assertEquals(profile.getString(R.string.ws_success_false) + " This email address is already used by another account.",
                ShadowToast.getTextOfLatestToast());
        // After a refused email the screen stays open so the user can correct it.
        assertFalse(profile.isFinishing());

        setText(profile, R.id.email, "rita@mail.test");
        setText(profile, R.id.lastname, "Reed");
        profile.findViewById(R.id.bt_ok).performClick();
        waitFor(() -> profile.isFinishing());
        assertEquals("rita@mail.test", MPUser.getInstance().getEmail());
        assertEquals("Reed", MPUser.getInstance().getLastName());
    }

    @Test
    public void galleryPhotoIsUploaded() throws Exception {
        MPPreSearchActivity home = start(MPPreSearchActivity.class);
        logIn(home, "owner@solvalia.test", "owner123");
        MPUpdateUserActivity profile = start(MPUpdateUserActivity.class);
        File picked = new File(Environment.getExternalStorageDirectory(), "holiday.png");
        Files.write(picked.toPath(), fetch(server.base() + "/pictures/gallery.png"));
        Media.path = picked.getPath();
        Robolectric.setupContentProvider(Media.class, "media");

        Intent library = choosePhoto(profile, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_CHOOSER, library.getAction());
        // The returned content URI is answered by Media.query, which maps it to the file written
        // above.
        shadowOf(profile).receiveResult(library, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // the photo dialog opened again and closed, then a camera that leaves no photo: the gallery's stays chosen
        assertNull(choosePhoto(profile, AlertDialog.BUTTON_NEGATIVE));
        Intent camera = choosePhoto(profile, DialogInterface.BUTTON_NEUTRAL);
        // delete returns true only when the file exists, so this also proves the app created the
        // camera file before the camera ran; removing it leaves the camera with no picture.
        assertTrue(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).delete());
        shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);
        profile.findViewById(R.id.bt_ok).performClick();
        waitFor(() -> profile.isFinishing());
        // The avatar keeps the gallery picture: it ends in ".png" and its bytes equal the picked
        // file.
        assertTrue(MPUser.getInstance().getAvatar().endsWith(".png"));
        assertArrayEquals(Files.readAllBytes(picked.toPath()), fetch(MPUser.getInstance().getAvatar()));
    }
}
