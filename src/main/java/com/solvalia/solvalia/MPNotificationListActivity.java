/*
 * Lists the logged-in user's notifications and opens the screen each one links to. Each onResume
 * reloads the list from the API, unless a request is already running, and finishes the activity if
 * the user is no longer logged in. The success listener stores the result array in list, and the
 * click handler reads that same array by position, so the adapter's contents are always rebuilt
 * from it. Tapping an item routes on its "url" field to the booking list, a booking detail or a
 * parking detail screen.
 */
package com.solvalia.solvalia;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solvalia.solvalia.adapter.NotificationListAdapter;
import com.solvalia.solvalia.api.MPApiClient;
import com.solvalia.solvalia.api.MPTools;
import com.solvalia.solvalia.api.MPUser;

public class MPNotificationListActivity extends MPUserManager {
    private MPUser me = MPUser.getInstance();
    private ListView listView;

    /**
     * The latest "result" array from the API. It is null until the first successful response, and
     * the click handler checks its size before indexing.
     */
    private JsonArray list;
    /**
     * Created once, on the first non-empty result; later results replace its contents in place.
     */
    private NotificationListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_list);

        initUI();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so coming back after a logout closes this screen before any
        // request is sent.
        if (!me.isLoggedIn()) finish();
        else {
            getListNotifications();
        }
    }

    @Override
    public void onLogout(){
        finishActivity();
    }


    // UI
    private void initUI (){
        listView = (ListView) findViewById(R.id.list_notifications);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores taps on a position beyond the stored array.
                if(list != null && list.size() > position) {
                    String url = list.get(position).getAsJsonObject().get("url").getAsString();
                    if (!TextUtils.isEmpty(url)) {
                        Intent myIntent;
                        // The dated list URL is tested first because it also contains
                        // "/user/booking/". Stripping it in the next branch would give the id
                        // "?date=".
                        if (url.indexOf("/user/booking/?date=") >= 0) {
                            myIntent = new Intent(getBaseContext(), MPBookingListActivity.class);
                            myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(myIntent);
                        } else if (url.indexOf("/user/booking/") >= 0) {
                            // Strips the server base and the fixed path parts, e.g.
                            // "<MPApiClient base>/user/booking/351/view" or "/user/booking/351/view" both
                            // give "351".
                            String bookingId = url.replace(MPApiClient.getInstance().getUriBase(), "")
                                    .replace("/user/booking/", "")
                                    .replace("/view", "");
                            // An empty id, for example from a URL that is just "/user/booking/",
                            // opens nothing.
                            if (bookingId.length() > 0) {
                                myIntent = new Intent(getBaseContext(), MPDetailBookingActivity.class);
                                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                myIntent.putExtra("bookingId", bookingId);
                                startActivity(myIntent);
                            }
                        } else if (url.indexOf("/user/carpark/") >= 0) {
                            // Same stripping for car parks: "/user/carpark/131/show" gives "131".
                            String parkingId = url.replace(MPApiClient.getInstance().getUriBase(), "")
                                    .replace("/user/carpark/", "")
                                    .replace("/show", "");
                            if (parkingId.length() > 0) {
                                myIntent = new Intent(getBaseContext(), MPDetailParkingActivity.class);
                                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                myIntent.putExtra("parkingId", parkingId);
                                startActivity(myIntent);
                            }
                        }
                    }
                }
            }
        });
    }

    private void setListAdapter(){
        // Builds the adapter only when none exists and the array is non-empty. Later refreshes go
        // through clear and addAll in the success listener instead.
        if(list != null && list.size()>0 && adapter == null) {
            adapter = new NotificationListAdapter(this, R.id.no_booking, MPTools.jsonArrayToArrayList(list));
            listView.setAdapter(adapter);
        }
    }

    // WS
    private void getListNotifications() {
        // The inherited request flag stops a second load while one is in flight. createLoader then
        // shows the loader, which both listeners hide.
        if (!getReqInProcess()) {
            createLoader(R.id.loader, true);
            MPApiClient.getInstance().getNotifications(TAG, null, notificationListSuccessListener(), notificationListErrorListener());
        }
    }

    private Response.Listener<JsonObject> notificationListSuccessListener() {
        return new Response.Listener<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                createLoader(R.id.loader, false);
                // When success is false, the server's "error" text, if any, is appended to a
                // generic message in a Toast, and the list already shown is left as it was.
                if (response.get("success").getAsBoolean()) {
                    // MPTools.getArray walks a dotted path split into segments, here just
                    // ["result"].
                    list = MPTools.getArray("result".split("\\."), response);
                    // A missing or empty array swaps the list for the no_notification view. The
                    // hidden list keeps its old adapter contents.
                    if(list == null || list.size() <= 0){
                        listView.setVisibility(View.GONE);
                        findViewById(R.id.no_notification).setVisibility(View.VISIBLE);
                    } else {
                        listView.setVisibility(View.VISIBLE);
                        findViewById(R.id.no_notification).setVisibility(View.GONE);
                        //set adapter
                        if(adapter == null) setListAdapter();
                        else{
                            adapter.clear();
                            adapter.addAll(MPTools.jsonArrayToArrayList(list));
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

    private Response.ErrorListener notificationListErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An IllegalStateException from hiding the loader or showing the Toast is logged
                // rather than propagated.
                try {
                    createLoader(R.id.loader, false);
                    Toast.makeText(getApplicationContext(),
                            MPTools.getErrorMessage(error),
                            Toast.LENGTH_LONG).show();
                } catch (IllegalStateException e) {
                    Log.e("MYDEBUG", "IllegalStateException");
                }
            }
        };
    }

    private JsonArray fakeListNotif(){
        JsonArray fake = new JsonArray();
        JsonObject tmp = new JsonObject();
        tmp.addProperty("message", "message 1");
        tmp.addProperty("date", "2015-03-01T04:18:17+0200");
        tmp.addProperty("url", "/user/booking/?date=");
        tmp.addProperty("urlMessage", "liste des bookings");
        fake.add(tmp);

        tmp = new JsonObject();
        tmp.addProperty("date", "2015-04-01T04:18:17+0200");
        tmp.addProperty("url", "/user/booking/351/view");
        tmp.addProperty("urlMessage", "detail d'un booking");
        fake.add(tmp);

        tmp = new JsonObject();
        tmp.addProperty("message", "message 4");
        tmp.addProperty("url", "/user/carpark/131/show");
        tmp.addProperty("urlMessage", "detail d'un parking");
        fake.add(tmp);

        return fake;
    }
}
