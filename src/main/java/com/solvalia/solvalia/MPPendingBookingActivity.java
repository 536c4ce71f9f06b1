/*
 * Shows the bookings whose status from MPTools.getBookingStatus is 1 and lets the user accept or
 * refuse one of them. onCreate requests the list; the success listener stores "result.bookings",
 * keeps only status 1 and calls showTab, which switches between the list and the empty view and
 * fills or refreshes the adapter. A tap stores its row in current_idx and opens a confirm dialog;
 * Yes sends the booking id with "accept" or "refuse", and on success that row is dropped from list
 * locally. Both requests are skipped while getReqInProcess is true, and each shows the loader
 * until its listener hides it.
 */
package com.solvalia.solvalia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solvalia.solvalia.adapter.PendingBookingAdapter;
import com.solvalia.solvalia.api.MPApiClient;
import com.solvalia.solvalia.api.MPTools;
import com.solvalia.solvalia.api.MPUser;

import java.util.ArrayList;
import java.util.HashMap;

public class MPPendingBookingActivity extends MPUserManager {

    /**
     * Session singleton; onResume checks it to close the screen once the user is logged out.
     */
    private MPUser me = MPUser.getInstance();
    /**
     * Bookings currently on screen, already filtered to status 1. It is null until the first
     * successful load, and its indexes are the adapter positions that current_idx and the click
     * handlers use.
     */
    private JsonArray list;

    private ListView listView;

    /**
     * Created once, on the first non-empty list; after that showTab reuses it with clear and
     * addAll.
     */
    PendingBookingAdapter adapter;
    JsonObject current_booking = null;
    /**
     * Row chosen by the last tap. setBookingAcceptance reads it when Yes is pressed, so it must be
     * set before the dialog opens.
     */
    int current_idx;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pending_booking_list);

        // showTab, reached from this request's response, uses listView, which initUI sets on the
        // next line.
        getListPendingBookings();
        initUI();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so returning to this screen after logging out elsewhere closes
        // it.
        if (!me.isLoggedIn()) {
            finish();
        }
    }


    @Override
    public void onLogout() {
        finishActivity ();
    }


    private void initUI(){
        listView = (ListView) findViewById(R.id.list_bookings);
    }

    private void setListAdapter () {
        // The adapter is built only when there is at least one row and none exists yet. It gets
        // its own ArrayList, while the JsonObjects inside are shared with list.
        if (list != null && list.size() > 0 && adapter == null) {
            ArrayList<JsonObject> clone = (ArrayList<JsonObject>)jsonArrayToArrayList().clone();
            adapter = new PendingBookingAdapter(this, R.id.no_booking, clone);
            listView.setAdapter(adapter);
        }
    }


    private void showTab () {
        // A null or empty list takes the else branch and shows only the no_booking view.
        if (list != null && list.size() > 0) {
            listView.setVisibility(View.VISIBLE);
            findViewById(R.id.no_booking).setVisibility(View.GONE);

            // The first fill creates the adapter. Later fills replace its contents in place and
            // notify it, so the ListView keeps the same adapter.
            if (adapter == null)
                setListAdapter();
            else {
                ArrayList<JsonObject> clone = (ArrayList<JsonObject>)jsonArrayToArrayList().clone();
                adapter.clear();
                adapter.addAll(clone);
                adapter.notifyDataSetChanged();
            }
        }
        else {
            listView.setVisibility(View.GONE);
            findViewById(R.id.no_booking).setVisibility(View.VISIBLE);
        }
    }


    /**
     * Copies list into an ArrayList in the same order. Gson's getAsJsonObject throws
     * IllegalStateException for any element that is not an object, and list must not be null here.
     */
    private ArrayList<JsonObject> jsonArrayToArrayList () {
        ArrayList<JsonObject> tmp = new ArrayList<JsonObject>();
        for (int i = 0; i < list.size(); i++)
            tmp.add(list.get(i).getAsJsonObject());
        return tmp;
    }


    /**
     * Returns a new array holding only the bookings with status 1. For example, statuses 1, 2, 1
     * give two rows, in their original order.
     */
    private JsonArray filterStatus () {
        JsonArray tmp = new JsonArray();
        for (int i = 0; i < list.size(); i++) {
            JsonObject booking = list.get(i).getAsJsonObject();
            if (MPTools.getBookingStatus(booking) == 1)
                tmp.add(booking);
        }
        return tmp;
    }


    /**
     * Returns a copy of list without the row at idx, e.g. size 3 and index 1 give rows 0
     * and 2. An index out of range yields an empty array, which empties the whole screen.
     */
    private JsonArray removeIndexToList (int idx) {
        JsonArray tmp = new JsonArray();

        if (idx < 0 || idx >= list.size()) return tmp;
        for (int i = 0; i < list.size(); i++) {
            if (i!= idx) tmp.add(list.get(i).getAsJsonObject());
        }
        return tmp;

    }


    /* Click interfaces */

    public void clickRefuse (int pos) {
        // The position is saved before the dialog opens because the dialog's Yes handler reads it
        // later through setBookingAcceptance.
        if (pos <= list.size()) {
            current_idx = pos;
            showAlertConfirm(false);
        }
    }


    public void clickConfirm (int pos) {
        if (pos <= list.size()) {
            current_idx = pos;
            showAlertConfirm(true);
        }
    }


    private void showAlertConfirm (final boolean acceptance) {
        // The same dialog serves both actions. acceptance selects the confirm or refuse strings
        // for the title and the message.
        String title = getResources().getString((acceptance)? R.string.MPPendingBookingActivity_titleConfirmBooking:R.string.MPPendingBookingActivity_titleRefuseBooking);
        String message = getResources().getString((acceptance)? R.string.MPPendingBookingActivity_descConfirmBooking: R.string.MPPendingBookingActivity_descRefuseBooking);

        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle(title)
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Only Yes sends the request. No just dismisses the dialog and leaves
                        // current_idx set, with nothing sent.
                        setBookingAcceptance (acceptance);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = ab.create();
        alertDialog.show();
    }




    /*
     * WS Accept / Refuse booking
     */

    private void setBookingAcceptance (final boolean acceptance) {
        // While another request is running the tap is ignored without feedback, and the dialog has
        // already closed.
        if (!getReqInProcess()) {
            createLoader(R.id.loader, true);

            // The booking is read at current_idx when Yes is pressed, not when the row was tapped.
            JsonObject booking = list.get(current_idx).getAsJsonObject();

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("action", (acceptance)? "accept":"refuse");
            params.put("booking_id", MPTools.getBookingIdFromDictionnary(booking));

            // current_idx is passed by value, so the success listener removes the row that was
            // actually sent.
            MPApiClient.getInstance().setBookingAcceptance(TAG, params, acceptanceSuccessListener(current_idx), acceptanceListErrorListener());
        }
    }

    private Response.Listener<JsonObject> acceptanceSuccessListener(final int sentIdx) {
        return new Response.Listener<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {

                // The loader is hidden before the result is checked, so it goes away in both
                // branches.
                createLoader(R.id.loader, false);

                // On success the row sent is removed locally instead of reloading from the server,
                // whichever row another tap has picked since; a row picked below it moves up.
                if (response.get("success").getAsBoolean()) {
                    list = removeIndexToList(sentIdx);
                    if (current_idx > sentIdx) current_idx--;
                    showTab ();
                }
                else {
                    // The message is the localized failure prefix, followed by a space and the
                    // server's "error" text when the response has one.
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

    private Response.ErrorListener acceptanceListErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An IllegalStateException thrown while hiding the loader or showing the toast is
                // logged instead of propagating out of the callback.
                try {
                    createLoader(R.id.loader, false);
                    Toast.makeText(getApplicationContext(), MPTools.getErrorMessage(error), Toast.LENGTH_LONG).show();
                } catch (IllegalStateException e) {
                    Log.e("MYDEBUG", "IllegalStateException");
                }
            }
        };
    }



    /*
     * WS Get pending bookings list
     */

    private void getListPendingBookings() {
        if (!getReqInProcess()) {
            createLoader(R.id.loader, true);
            // No parameters are sent; the server decides which bookings are returned.
            MPApiClient.getInstance().getPendingBookings (TAG, null, PendingBookingListSuccessListener(), PendingBookingListErrorListener());
        }
    }


    private Response.Listener<JsonObject> PendingBookingListSuccessListener() {
        return new Response.Listener<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {

                createLoader(R.id.loader, false);

                if (response.get("success").getAsBoolean()) {

                    // The dotted path is split into "result" and "bookings", which
                    // MPTools.getArray follows into the response.
                    list = MPTools.getArray("result.bookings".split("\\."), response);
                    // The status filter runs on the fetched array before it replaces what showTab
                    // displays.
                    list = filterStatus();
                    if (list != null)
                        showTab ();
                }
                else {
                    // Same message as a refused accept/refuse call: the localized prefix plus the
                    // server's "error" text if present.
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


    private Response.ErrorListener PendingBookingListErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // As with the acceptance error, an IllegalStateException is only logged.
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
