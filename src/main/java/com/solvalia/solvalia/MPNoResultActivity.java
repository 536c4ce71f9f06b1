/*
 * Shown when a search finds nothing. It repeats the searched address from MPFilterSearch and asks
 * the user for an email address to register for that city. The send button checks the email with
 * checkForm, then calls registerEmail and closes the screen straight away without waiting for the
 * reply. An invalid address instead opens an alert that only dismisses itself.
 */
package com.solvalia.solvalia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.solvalia.solvalia.api.MPApiClient;
import com.solvalia.solvalia.api.MPFilterSearch;
import com.solvalia.solvalia.api.MPTools;

import java.util.HashMap;

public class MPNoResultActivity extends MPUserManager {

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_result);

        initUI();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    // UI
    private void initUI() {
        TextView no_result_getting = (TextView) findViewById(R.id.no_result_getting);
        MPFilterSearch filters = MPFilterSearch.getInstance();
        // The searched address fills the format placeholder in the MPNoResultActivity_getting
        // string.
        no_result_getting.setText(String.format(getResources().getString(R.string.MPNoResultActivity_getting), filters.getAddress()));

        Button btSend = (Button) findViewById(R.id.bt_send);
        btSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checkForm()) {
                    registerEmail();
                    // finish runs as soon as the request is queued. The success listener does
                    // nothing, so the only visible outcome is an error Toast that may appear after
                    // this screen has closed.
                    finish();
                }
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MPNoResultActivity.this);
                    builder.setTitle(getResources().getString(R.string.alert_form_nores_title))
                            .setMessage(getResources().getString(R.string.alert_form_nores_description))
                            .setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            }
        });
    }

    /**
     * Sends the email with the searched address as the city.
     */
    private void registerEmail() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("email", ((EditText)findViewById(R.id.user_email)).getText().toString());
        // The city parameter is the same address text shown in the heading, not a separately
        // chosen city.
        params.put("city", MPFilterSearch.getInstance().getAddress());
        MPApiClient.getInstance().registerEmailForCity(TAG, params, new Response.Listener<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Uses the application context because this activity has usually already finished
                // when the error arrives.
                Toast.makeText(getApplicationContext(), MPTools.getErrorMessage(error), Toast.LENGTH_LONG).show();
            }
        });
    }

    private boolean checkForm() {
        String email = ((EditText)findViewById(R.id.user_email)).getText().toString();
        // True only for a non-empty string that MPTools.isValidEmail accepts.
        return !(TextUtils.isEmpty(email) || !MPTools.isValidEmail(email));
    }

}
