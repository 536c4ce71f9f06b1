/*
 * Login screen with three routes: email and password, Facebook through a hidden LoginButton, and
 * Google through the click handling inherited from MPUserManager. Email and Google both call
 * MPApiClient.logUser with the same success and error listeners. On success they fill the shared
 * MPUser, save the credentials and provider to default SharedPreferences, record the result and
 * close the screen. The inherited fields aLogin, aPwd and logMode must be set before the request,
 * because the success listener reads them when it stores the login. Failure from the server or the
 * network shows an alert and is tracked as a failed login.
 */
package com.solvalia.solvalia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.widget.LoginButton;
import com.google.android.gms.plus.model.people.Person;
import com.google.gson.JsonObject;
import com.solvalia.solvalia.api.MPApiClient;
import com.solvalia.solvalia.api.MPTools;
import com.solvalia.solvalia.api.MPUser;

import java.util.Arrays;
import java.util.HashMap;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class MPLoginActivity extends MPUserManager {

    /**
     * Inputs read only when the login button is pressed.
     */
    private EditText email, password;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initUI();
    }

    @Override
    public void onResume() {
        MPUser me = MPUser.getInstance();
        // Once the shared user reports a login, coming back to this screen closes it.
        if (me.isLoggedIn()) {
            finish();
        }
        super.onResume();
    }

    @SuppressWarnings("deprecation")
    private void initUI() {
        TextView title = (TextView) findViewById(R.id.title);
        String txt = getResources().getString(R.string.MPLoginActivity_subtitle);
        String toFind = getResources().getString(R.string.MPLoginActivity_login);
        SpannableStringBuilder sBuilder = new SpannableStringBuilder();
        sBuilder.append(txt);
        ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(R.color.txtYellow));
        try {
            // Colours the login word inside the subtitle; if that word is not found, indexOf gives
            // -1, setSpan throws, and the subtitle stays uncoloured.
            sBuilder.setSpan(fcs, txt.indexOf(toFind), txt.indexOf(toFind) + toFind.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        } catch (Exception e) {
        }
        title.setText(sBuilder);
        final LoginButton authButton = (LoginButton) findViewById(R.id.login_fb_bt);
        // Asks Facebook for the email and public profile on top of the session.
        authButton.setReadPermissions(Arrays.asList("email", "public_profile"));
        Button fb = (Button) findViewById(R.id.bt_fb);
        fb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The visible button sets the inherited fbsessionAction flag and then clicks the
                // hidden Facebook LoginButton, so the later session callback knows the user
                // started it.
                fbsessionAction = true;
                authButton.performClick();
            }
        });
        Button google = (Button) findViewById(R.id.bt_google);
        // Google clicks go to this activity's onClick, which only hands them on to MPUserManager.
        google.setOnClickListener(this);

        email = (EditText) findViewById(R.id.email);
        password = (EditText) findViewById(R.id.password);

        TextView pwd_forgotten = (TextView) findViewById(R.id.forgot);
        txt = getResources().getString(R.string.MPLoginActivity_pwd_forgotten);
        SpannableStringBuilder sBuilder1 = new SpannableStringBuilder();
        sBuilder1.append(txt);
        try {
            sBuilder1.setSpan(new UnderlineSpan(), 0, txt.length(), 0);
        } catch (Exception e) {
        }
        pwd_forgotten.setText(sBuilder1);
        pwd_forgotten.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), MPResetPwdActivity.class);
                startActivity(intent);
            }
        });

        TextView create = (TextView) findViewById(R.id.create);
        txt = getResources().getString(R.string.MPLoginActivity_create);
        SpannableStringBuilder sBuilder2 = new SpannableStringBuilder();
        sBuilder2.append(txt);
        try {
            sBuilder2.setSpan(new UnderlineSpan(), 0, txt.length(), 0);
        } catch (Exception e) {
        }
        create.setText(sBuilder2);
        create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), MPCreateUserActivity.class);
                startActivity(intent);
            }
        });

        Button bt_login = (Button) findViewById(R.id.bt_login);
        bt_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aLogin = email.getText().toString();
                aPwd = password.getText().toString();
                // Both fields must be non-empty; otherwise an alert with a single OK button is
                // shown and nothing is sent.
                if (TextUtils.isEmpty(aLogin) || TextUtils.isEmpty(aPwd)) {
                    AlertDialog.Builder ab = new AlertDialog.Builder(MPLoginActivity.this);
                    ab.setTitle(getResources().getString(R.string.alert_login_title))
                            .setMessage(
                                    getResources().getString(R.string.alert_login_description))
                            .setNegativeButton(getResources().getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                    AlertDialog alertDialog = ab.create();
                    alertDialog.show();
                } else {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("email", aLogin);
                    params.put("password", aPwd);
                    // Only sends when the inherited request flag is clear; createLoader is called
                    // with true before the request and with false in both listeners.
                    if (!getReqInProcess()) {
                        createLoader(R.id.loader, true);
                        // Stored later as "provider", so the saved login can tell an email login
                        // from a Google one.
                        logMode = "email_pwd";
                        MPApiClient.getInstance().logUser(TAG, params, logUserSuccessListener(), logUserErrorListener());
                    }
                }
            }
        });
        SpannableStringBuilder sBuilder3 = new SpannableStringBuilder();
        txt = getResources().getString(R.string.MPLoginActivity_bt_login);
        sBuilder3.append(txt);
        CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/Raleway-Heavy.ttf"));
        try {
            sBuilder3.setSpan(typefaceSpan, 0, txt.indexOf(" "), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
        }
        bt_login.setText(sBuilder3);

    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
    }

    public void logWithGoogle(Person me, String email, String token) {
        if (!getReqInProcess()) {
            // Raises the inherited request flag itself before sending, so a second call while the
            // flag is set does nothing.
            setReqInProcess(true);
            aLogin = "google";
            // The Google person id serves both as the uid sent to the server and as the "pwd"
            // saved on success, with "google" as the saved login.
            aPwd = me.getId();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("uid", aPwd);
            params.put("provider", "google");
            logMode = "google";
            MPApiClient.getInstance().logUser(TAG, params, logUserSuccessListener(), logUserErrorListener());
        }
    }

    private Response.Listener<JsonObject> logUserSuccessListener() {
        return new Response.Listener<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                createLoader(R.id.loader, false);
                // Expects a boolean "success" field; when it is true, "result" holds the user
                // object given to MPUser.
                if (response.get("success").getAsBoolean()) {
                    MPUser me = MPUser.getInstance();
                    me.setMe(response.get("result").getAsJsonObject());
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor prefEditor = preferences.edit();
                    // The saved login, password (or Google id) and provider are read back from the
                    // same default preferences under these keys.
                    prefEditor.putString("login", aLogin);
                    prefEditor.putString("pwd", aPwd);
                    prefEditor.putString("provider", logMode);
                    prefEditor.commit();
                    trackLogin(true, "");
                    finish();
                } else {
                    StringBuilder str = new StringBuilder();
                    str.append(getResources().getString(R.string.ws_success_false));
                    if (response.has("error")) {
                        // The server's error text is appended after a space to the generic
                        // message, and the combined text is both tracked and shown.
                        str.append(" " + response.get("error").getAsString());
                    }
                    trackLogin(false, str.toString());
                    alertMessage(str.toString());
                }
            }
        };
    }

    private Response.ErrorListener logUserErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An IllegalStateException from these calls is logged, and the calls after it are
                // skipped.
                try {
                    createLoader(R.id.loader, false);
                    // The same error text from MPTools is shown to the user and sent with the
                    // failed-login tracking.
                    alertMessage(MPTools.getErrorMessage(error));
                    trackLogin(false, MPTools.getErrorMessage(error));
                } catch (IllegalStateException e) {
                    Log.e("MYDEBUG", "IllegalStateException");
                }
            }
        };
    }
}
