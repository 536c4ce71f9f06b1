/*
 * Sends a password recovery request for an email address the user types. The button first checks
 * the address with MPTools.isValidEmail and alerts if it fails; otherwise it posts the address
 * under "email" through MPApiClient.recoverPassword with the loader shown. A successful reply
 * displays the server's "result" text in a dialog whose OK closes the screen. A reply with success
 * false or a network error is reported in a toast, and the screen stays open.
 */
package com.solvalia.solvalia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.solvalia.solvalia.api.MPApiClient;
import com.solvalia.solvalia.api.MPTools;

import java.util.HashMap;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class MPResetPwdActivity extends MPUserManager {

    private EditText email;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_pwd);

        initUI();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    private void initUI() {

        /* Title */
        TextView title = (TextView) findViewById(R.id.title);
        String txt = getResources().getString(R.string.MPResetPwdActivity_reset);
        SpannableStringBuilder sBuilder = new SpannableStringBuilder();
        sBuilder.append(txt);
        ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(R.color.txtYellow));
        try {
            // Colors the text up to its first space; when the text has no space the span fails,
            // the exception is swallowed and the title stays uncolored.
            sBuilder.setSpan(fcs, 0, txt.indexOf (" "), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        } catch (Exception e) {}
        title.setText(sBuilder);

        /* Edittext */
        email = (EditText) findViewById(R.id.email);

        /* Button */

        final Button bt_reset = (Button) findViewById(R.id.bt_reset);
        bt_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String anEmail = email.getText().toString();

                // Only a non-empty address that passes isValidEmail reaches the server. Anything
                // else opens the reset alert instead.
                if (!TextUtils.isEmpty(anEmail) && MPTools.isValidEmail(anEmail)) {

                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("email", anEmail);

                    // A tap while another request is running does nothing and gives no feedback.
                    if (!getReqInProcess()) {
                        createLoader(R.id.loader, true);

                        MPApiClient.getInstance().recoverPassword(TAG, params, resetPwdSuccessListener(), resetPwdErrorListener());
                    }
                }
                else {
                    AlertDialog.Builder ab = new AlertDialog.Builder(MPResetPwdActivity.this);
                    ab.setTitle(getResources().getString(R.string.alert_reset_pwd_title))
                            .setMessage(getResources().getString(R.string.alert_reset_pwd_description))
                            .setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alertDialog = ab.create();
                    alertDialog.show();
                }
            }
        });

        SpannableStringBuilder sBuilder1 = new SpannableStringBuilder();
        txt = getResources().getString(R.string.MPResetPwdActivity_reset_pwd);
        sBuilder1.append(txt.toUpperCase());
        CalligraphyTypefaceSpan typefaceSpan1 = new CalligraphyTypefaceSpan(TypefaceUtils.load(this.getAssets(), "fonts/Raleway-Heavy.ttf"));
        try {
            // The heavy font covers the first word, measured on the original text but applied to
            // its uppercase copy.
            sBuilder1.setSpan(typefaceSpan1, 0, txt.indexOf (" "), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {}
        bt_reset.setText(sBuilder1);

    }


    private Response.Listener<JsonObject> resetPwdSuccessListener() {
        return new Response.Listener<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {

                // The loader is hidden before success is checked, so it goes away whatever the
                // outcome.
                createLoader(R.id.loader, false);
                if (response.get("success").getAsBoolean()) {

                    AlertDialog.Builder ab = new AlertDialog.Builder(MPResetPwdActivity.this);
                    ab.setTitle(getResources().getString(R.string.alert_reset_pwd_title))
                            .setMessage(response.get("result").getAsString())
                            .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    // Closing the dialog also finishes the activity, returning to
                                    // the previous screen after a successful request.
                                    finish();
                                }
                            });
                    AlertDialog alertDialog = ab.create();
                    alertDialog.show();

                }
                else {
                    // On a refused request the toast shows the localized prefix plus the server's
                    // "error" text when present, and the form stays open for another try.
                    StringBuilder str = new StringBuilder();
                    str.append(getResources().getString(R.string.ws_success_false));

                    if (response.has("error")) {
                        str.append(" " + response.get("error").getAsString());
                    }
                    Toast.makeText(getBaseContext(), str.toString(), Toast.LENGTH_LONG).show();
                }
            }
        };
    }


    private Response.ErrorListener resetPwdErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An IllegalStateException while hiding the loader or showing the toast is logged
                // and not rethrown.
                try {
                    createLoader(R.id.loader, false);
                    Toast.makeText(getApplicationContext(), MPTools.getErrorMessage(error), Toast.LENGTH_LONG).show();
                } catch (IllegalStateException e) {
                    Log.e("MYDEBUG", "IllegalStateException");
                }
            }
        };
    }



}
