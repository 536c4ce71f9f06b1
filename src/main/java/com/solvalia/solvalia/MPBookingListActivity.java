/*
 * Lists the user's bookings in two tabs, upcoming and past. onCreate starts an API request; the
 * success listener takes result.bookings, dispatchBookings splits it by ending_date into two
 * lists, and showTab shows the list chosen by current_tab. One adapter, created on first display,
 * is refilled with a copy of the chosen list each time the tab changes. Tapping a row opens the
 * detail screen with that booking as JSON, clickItinerary opens directions to a booking, and the
 * screen closes on resume once the user is logged out.
 */
package com.solvalia.solvalia;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solvalia.solvalia.adapter.BookingListAdapter;
import com.solvalia.solvalia.api.MPApiClient;
import com.solvalia.solvalia.api.MPTools;
import com.solvalia.solvalia.api.MPUser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MPBookingListActivity extends MPUserManager {
	BookingListAdapter adapter;
	private JsonArray list;
	private Button ingoing;
	private Button outgoing;
	private ListView listView;
	private LinearLayout header;
	//current user
	private MPUser me = MPUser.getInstance();
	/**
	 * Chooses which list getTabBooking returns and which one the adapter shows.
	 */
	private int current_tab = 0; //0 in going, 1 out going
	//lists
	private ArrayList<JsonObject> list_ingoing = null;
	private ArrayList<JsonObject> list_outgoing = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_booking_list);

		//ws call
		getListBookings();

		initUI();
	}

	public void onResume() {
		super.onResume();
		if(!me.isLoggedIn()) finish();
	}
	
	@Override
	public void onLogout() {
		finishActivity();
	}

	@SuppressWarnings("deprecation")
	private void initUI() {
		header = (LinearLayout) findViewById(R.id.header);

		//in going
		ingoing = (Button) findViewById(R.id.bt_ingoing);
		ingoing.setOnClickListener(new View.OnClickListener() {
			public void onClick(View vie) {
				// Tapping the tab that is already active does nothing.
				if(current_tab != 0) {
					current_tab = 0;
					header.setBackgroundDrawable(getResources().getDrawable(R.drawable.toggle_bar1));
					ingoing.setTextColor(getResources().getColor(R.color.white));
					outgoing.setTextColor(getResources().getColor(R.color.txtBlack));
					showTab();
				}
			}
		});
		//out going
		outgoing = (Button) findViewById(R.id.bt_outgoing);
		outgoing.setOnClickListener(new View.OnClickListener() {
			public void onClick(View vie) {
				if(current_tab != 1) {
					current_tab = 1;
					header.setBackgroundDrawable(getResources().getDrawable(R.drawable.toggle_bar2));
					outgoing.setTextColor(getResources().getColor(R.color.white));
					ingoing.setTextColor(getResources().getColor(R.color.txtBlack));
					showTab();
				}
			}
		});
		//listView
		listView = (ListView) findViewById(R.id.list_bookings);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// The row position is checked against the current tab's list, and the booking is
				// passed on as a JSON string extra.
				if(getTabBooking() != null && getTabBooking().size() > position) {
					JsonObject aBooking = getTabBooking().get(position);
					Intent myIntent = new Intent(getBaseContext(), MPDetailBookingActivity.class);
					myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					myIntent.putExtra("booking",aBooking.toString());
					startActivity(myIntent);
				}
			}
		});
	}

	private void setListAdapter() {
		// The adapter is created only once; after that, showTab replaces its contents with clear
		// and addAll.
		if(list != null && list.size() > 0 && adapter == null){
			// The adapter gets its own copy, so adapter.clear() in showTab does not empty
			// list_ingoing or list_outgoing.
			ArrayList<JsonObject> clone = (ArrayList<JsonObject>)getTabBooking().clone();
			adapter = new BookingListAdapter(this, R.id.no_booking, clone);
			listView.setAdapter(adapter);
		}
	}

	private void showTab() {
		if(getTabBooking() != null && getTabBooking().size() > 0) {
			listView.setVisibility(View.VISIBLE);
			findViewById(R.id.no_booking).setVisibility(View.GONE);
			if(adapter == null) {
				setListAdapter();
			}
			else {
				ArrayList<JsonObject> clone = (ArrayList<JsonObject>)getTabBooking().clone();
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

	public void clickItinerary(int pos) {
		// Only the upper bound of pos is checked.
		if(pos < getTabBooking().size()) {
			JsonObject parking = getTabBooking().get(pos);
			LatLng dest = MPTools.getLatLongFromDictionnary(parking);
			// Replaces a locale decimal comma with a dot, as on the booking complete screen.
			String lat = String.format("%f", dest.latitude).replace(",", ".");
			String longi = String.format("%f", dest.longitude).replace(",", ".");
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("http://maps.google.com/maps?daddr=%s,%s", lat, longi)));
			startActivity(intent);
		}
	}

	//WS Call
	private void getListBookings() {
		// No new request starts while one is running; the loader stays visible until a listener
		// hides it.
		if(!getReqInProcess()) {
			createLoader(R.id.loader, true);
			MPApiClient.getInstance().getBookings(TAG, null, bookingListSuccessListener(), bookingListErrorListener());
		}
	}

	private void dispatchBookings() {
		if(list_ingoing == null) list_ingoing = new ArrayList<JsonObject>();
		if(list_outgoing == null) list_outgoing = new ArrayList<JsonObject>();
		// The lists are reused and emptied, so a repeated response does not add the same bookings
		// twice.
		if(list_ingoing.size() > 0) list_ingoing.clear();
		if(list_outgoing.size() > 0) list_outgoing.clear();

		for(JsonElement tmp : list) {
			JsonObject aBooking = tmp.getAsJsonObject();
			String sTo = aBooking.get("ending_date").getAsString();
			if(!TextUtils.isEmpty(sTo)) {
				// ZZZ reads an RFC 822 offset such as +0200 after the seconds.
				SimpleDateFormat dfInput = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ssZZZ", Locale.US); //End Date
				try {
					Date d = dfInput.parse(sTo);
					// A booking ending strictly after now is upcoming; one ending now or earlier
					// is past. Empty or unparsable end dates leave the booking out of both lists.
					if(d.compareTo(new Date()) > 0) {
						list_ingoing.add(aBooking);
					}
					else {
						list_outgoing.add(aBooking);
					}
				}
				catch(ParseException e) {}
			}
		}
	}

	private ArrayList<JsonObject> getTabBooking() {
		return ((current_tab == 0) ? list_ingoing : list_outgoing);
	}

	//WS response
	private Response.Listener<JsonObject> bookingListSuccessListener() {
		return new Response.Listener<JsonObject>() {
			public void onResponse(final JsonObject response) {
				createLoader(R.id.loader, false);
				// When success is false, a long toast shows the generic message followed by the
				// server's error text, if it has one.
				if(response.get("success").getAsBoolean()) {
					// The path is split into "result" and "bookings" for MPTools.getArray.
					list = MPTools.getArray("result.bookings".split("\\."), response);
					if(list != null) {
						dispatchBookings();
						showTab();
					}
				}
				else {
					StringBuilder str = new StringBuilder();
					str.append(getResources().getString(R.string.ws_success_false));
					if(response.has("error")) {
						str.append(" " + response.get("error").getAsString());
					}
					Toast.makeText(getBaseContext(), str.toString(), Toast.LENGTH_LONG).show();
				}
			}
		};
	}

	private Response.ErrorListener bookingListErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// An IllegalStateException thrown while hiding the loader or showing the toast is
				// only logged.
				try {
					createLoader(R.id.loader, false);
					Toast.makeText(getApplicationContext(), MPTools.getErrorMessage(error), Toast.LENGTH_LONG).show();
				}
				catch(IllegalStateException e) {
					Log.e("MYDEBUG", "IllegalStateException");
				}
			}
		};
	}
}
