/*
 * Shows the logged-in user's saved credit cards and opens a web view where a card can be added.
 * The card list lives on the MPUser singleton. setListAdapter builds the adapter from it at
 * creation, and getCreditCards refreshes it from the API on resume when me.htuCbList() is true,
 * storing the new cards on the singleton before updating the adapter. Coming back from the web
 * view triggers onResume, and that is when newly added cards can be fetched.
 */
package com.solvalia.solvalia;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solvalia.solvalia.api.MPApiClient;
import com.solvalia.solvalia.api.MPTools;
import com.solvalia.solvalia.api.MPUser;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class MPPaymentsActivity extends MPUserManager {
    private MPUser me = MPUser.getInstance();
    private ListView listView;
    /**
     * Built from whatever cards MPUser already holds, or from the first non-empty fetch.
     */
    private ArrayAdapter<String> adapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payments);

        initUI();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!me.isLoggedIn()) finish();
        // Fetching depends on me.htuCbList(). When it is false, the list shows only the cards
        // MPUser already holds.
        if(me.htuCbList()) getCreditCards();
    }

    @Override
    public void onLogout(){
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    // UI
    private void initUI (){
        listView = (ListView) findViewById(R.id.list_cb);
        setListAdapter();

        Button bt_add_cb = (Button) findViewById(R.id.bt_add_cb);
        // The label is upper-cased, and only its first word, up to the first space, gets
        // Raleway-Heavy. For "ADD A CARD", the span covers 0 to 3, "ADD". With no space, indexOf
        // gives -1, setSpan throws, and the label stays plain.
        String txt = bt_add_cb.getText().toString().toUpperCase();
        SpannableStringBuilder sBuilder = new SpannableStringBuilder();
        sBuilder.append(txt);
        CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/Raleway-Heavy.ttf"));
        try {
            sBuilder.setSpan(typefaceSpan, 0, txt.indexOf(" "), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        } catch (Exception e) {}
        bt_add_cb.setText(sBuilder);
        bt_add_cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //open webview to add credit cards
                Intent myIntent = new Intent(getBaseContext(), MPWebviewActivity.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Builds "<MPApiClient base>/webview/<lang>/credit_card/<user id>/add".
                String url = String.format("%s/webview/%s/credit_card/%s/add"
                        , MPApiClient.getInstance().getUriBase()
                        , getResources().getString(R.string.lang)
                        ,me.getId());
                myIntent.putExtra("url", url);
                startActivity(myIntent);
            }
        });
    }

    // List cb adapter
    private void setListAdapter(){
        if(me.getListCb() != null && me.getListCb().size()>0 && adapter == null) {
            // Each row is one String from getArrayListCb, drawn with the platform
            // simple_spinner_item layout.
            adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, me.getArrayListCb());
            listView.setAdapter(adapter);
        }
    }

    // Call WS

    private void getCreditCards() {
        // Skips the call while another request is in flight, so repeated resumes don't queue
        // several card fetches.
        if (!getReqInProcess()) {
            createLoader(R.id.loader, true);
            MPApiClient.getInstance().getCreditCards(TAG, null, getListCBSuccessListener(), getListCBErrorListener());
        }
    }
    private Response.Listener<JsonObject> getListCBSuccessListener() {
        return new Response.Listener<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                createLoader(R.id.loader, false);
                if (response.get("success").getAsBoolean()) {
                    // "result.cards" is split into ["result", "cards"], so MPTools.getArray reads
                    // the cards array nested under result.
                    JsonArray list = MPTools.getArray("result.cards".split("\\."), response);
                    if(list != null && list.size()>0) {
                        // The selected card index is reset to 0 before the list is replaced, so it
                        // points at the first fetched card. A missing or empty array leaves the
                        // old cards and index untouched.
                        me.setIdxCb(0); //default index
                        me.setListCb(list);
                        //set adapter
                        if(adapter == null) setListAdapter();
                        else {
                            adapter.clear();
                            adapter.addAll(me.getArrayListCb());
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    StringBuilder message = new StringBuilder();
                    message.append(getResources().getString(R.string.ws_success_false));
                    if(response.has("error")) message.append(" " + response.get("error").getAsString());
                    Toast.makeText(getBaseContext(), message.toString(), Toast.LENGTH_LONG).show();
                }

            }
        };
    }
    private Response.ErrorListener getListCBErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The loader is hidden before the try, so it disappears even if showing the Toast
                // throws.
                createLoader(R.id.loader, false);
                try {
                    Toast.makeText(getApplicationContext(),
                            MPTools.getErrorMessage(error),
                            Toast.LENGTH_LONG).show();
                } catch (IllegalStateException e) {
                    Log.e("MYDEBUG", "IllegalStateException");
                }
            }
        };
    }

}
