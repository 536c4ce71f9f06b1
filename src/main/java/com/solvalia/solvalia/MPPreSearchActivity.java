/*
 * Lets the user pick a place and the arrival and departure dates, then starts a parking search.
 * All choices go into the MPFilterSearch singleton, which the date picker and the result screens
 * share. The search button fills it from the typed address and sends getListForFilters, whose
 * listeners store and order the offers and open MPSearchActivity or MPNoResultActivity. The
 * around-me button fills it from the last network position and opens MPSearchActivity at once. A
 * local broadcast from MPTools refreshes the address suggestions, and a saved login is replayed
 * when the screen is created.
 */
package com.solvalia.solvalia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solvalia.solvalia.adapter.AutocompleteAdapter;
import com.solvalia.solvalia.api.MPApiClient;
import com.solvalia.solvalia.api.MPFilterSearch;
import com.solvalia.solvalia.api.MPTools;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Home screen: an address with place suggestions, the arrival and departure dates, a search and
 * a search around the user's position.
 */
public class MPPreSearchActivity extends MPUserManager {

	private MPFilterSearch filters = MPFilterSearch.getInstance();
	private AutoCompleteTextView address;

	/**
	 * Fires when MPTools posts its autocomplete notification, so suggestions that arrive after
	 * this screen was built still reach the field.
	 */
	private BroadcastReceiver autocompleteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			setAutocompleteAdapter();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pre_search);
		// Registered here and unregistered in onDestroy; initUI also sets the adapter once,
		// covering a list that was read before the screen existed.
		LocalBroadcastManager.getInstance(this).registerReceiver(autocompleteReceiver, new IntentFilter(MPTools.notificationAutoComplete));
		initUI();
		logSavedUser();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redrawn on every resume, so dates changed in MPDatePicker while this screen was hidden
		// show on return.
		filters.checkDate();
		setFilterFromTo();
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(autocompleteReceiver);
		super.onDestroy();
	}

	private void initUI() {
		address = (AutoCompleteTextView) findViewById(R.id.address);
		setAutocompleteAdapter();

		RelativeLayout ctFrom = (RelativeLayout) findViewById(R.id.ct_from);
		ctFrom.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent datePicker = new Intent(getBaseContext(), MPDatePicker.class);
				// Tells MPDatePicker which of the two dates to edit, "from" or "to".
				datePicker.putExtra("source", "from");
				startActivity(datePicker);
			}
		});

		RelativeLayout ctTo = (RelativeLayout) findViewById(R.id.ct_to);
		ctTo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent datePicker = new Intent(getBaseContext(), MPDatePicker.class);
				datePicker.putExtra("source", "to");
				startActivity(datePicker);
			}
		});

		Button btSearch = (Button) findViewById(R.id.bt_search);
		btSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String anAddress = address.getText().toString();
				if (TextUtils.isEmpty(anAddress)) {
					alertMessage(getResources().getString(R.string.alert_address_description));
				} else if (!getReqInProcess()) {
					filters.setAddress(anAddress);
					// Clears the around-me mode that an earlier tap may have left in the shared
					// filters.
					filters.setUseMyLocation(false);
					// A new search lists the nearest first, as MPSearchActivity's sort button says.
					filters.setOrder("near");
					// Shown here and hidden by both listeners below, whatever the outcome.
					createLoader(R.id.loader, true);
					MPApiClient.getInstance().getListForFilters(TAG, filters.toHashMap(), createListParkingSuccessListener(), createListParkingErrorListener());
				}
			}
		});

		Button btAroundMe = (Button) findViewById(R.id.bt_around_me);
		btAroundMe.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				filters.setUseMyLocation(true);
				// getLastKnownLocation can return null when the network provider has no fix; the
				// check below then leaves the previous address in place.
				filters.setGpsPos(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
				if (filters.getGpsPosLatLng() != null) {
					// The position searched around, as the search sends it, names the search.
					filters.setAddress(filters.getWsLat() + ", " + filters.getWsLong());
				}
				filters.setOrder("near");
				// Unlike the search button, no request is sent here: the flag is set and the
				// results screen is opened directly.
				filters.setHaveToUpdate(true);
				Intent myIntent = new Intent(getBaseContext(), MPSearchActivity.class);
				// CLEAR_TOP closes any screens above an existing MPSearchActivity in the task and
				// reuses it instead of stacking a second one.
				myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(myIntent);
			}
		});
	}

	/**
	 * The places of MPTools' autocomplete list, once it has been read.
	 */
	private void setAutocompleteAdapter() {
		JSONArray list = MPTools.getInstance().getList();
		ArrayList<JSONObject> places = new ArrayList<JSONObject>();
		// Before MPTools has read its list, getList returns null and the field gets an empty
		// adapter.
		if (list != null) {
			for (int i = 0; i < list.length(); i++) {
				places.add(list.optJSONObject(i));
			}
		}
		address.setAdapter(new AutocompleteAdapter(this, R.layout.row_autocomplete, places));
	}

	/**
	 * Logs in again the user saved by the last successful login.
	 */
	private void logSavedUser() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String login = preferences.getString("login", null);
		String pwd = preferences.getString("pwd", null);
		String provider = preferences.getString("provider", null);
		// Runs only when no user is logged in and both login and pwd are stored; any provider
		// other than "email_pwd", null included, goes to logMeWithProvider with pwd as its second
		// argument.
		if (!me.isLoggedIn() && !TextUtils.isEmpty(login) && !TextUtils.isEmpty(pwd)) {
			if ("email_pwd".equals(provider)) {
				logMeWithEmailPassword(login, pwd);
			} else {
				logMeWithProvider(provider, pwd);
			}
		}
	}

	/**
	 * Each date fills four views: weekday, month, time and day number, all formatted by
	 * MPFilterSearch.
	 */
	private void setFilterFromTo() {
		TextView from_day = (TextView) findViewById(R.id.from_day);
		from_day.setText(filters.formatedDay(filters.getFrom()));
		TextView from_month = (TextView) findViewById(R.id.from_month);
		from_month.setText(filters.formatedMonth(filters.getFrom()));
		TextView from_hour = (TextView) findViewById(R.id.from_hour);
		from_hour.setText(filters.formatedTime(filters.getFrom()));
		TextView from_day_num = (TextView) findViewById(R.id.from_day_num);
		from_day_num.setText(filters.formatedDayNumber(filters.getFrom()));

		TextView to_day = (TextView) findViewById(R.id.to_day);
		to_day.setText(filters.formatedDay(filters.getTo()));
		TextView to_month = (TextView) findViewById(R.id.to_month);
		to_month.setText(filters.formatedMonth(filters.getTo()));
		TextView to_hour = (TextView) findViewById(R.id.to_hour);
		to_hour.setText(filters.formatedTime(filters.getTo()));
		TextView to_day_num = (TextView) findViewById(R.id.to_day_num);
		to_day_num.setText(filters.formatedDayNumber(filters.getTo()));
	}

	private Response.Listener<JsonObject> createListParkingSuccessListener() {
		return new Response.Listener<JsonObject>() {
			@Override
			public void onResponse(JsonObject response) {
				createLoader(R.id.loader, false);
				if (response.get("success").getAsBoolean()) {
					// "result.offers" splits into ["result", "offers"], the path that
					// MPTools.getArray walks from the response root.
					JsonArray list = MPTools.getArray("result.offers".split("\\."), response);
					Intent myIntent;
					// With no offers the shared list is left as it was and the no-result screen
					// opens.
					if (list == null || list.size() == 0) {
						myIntent = new Intent(getBaseContext(), MPNoResultActivity.class);
					} else {
						filters.setListParkings(list);
						// Applies the stored order, "near" for a search started here, to the new
						// list before the results screen reads it.
						filters.filter(filters.getOrder());
						myIntent = new Intent(getBaseContext(), MPSearchActivity.class);
					}
					myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(myIntent);
				} else {
					// A false success shows the ws_success_false text, followed by the service's
					// "error" value when the answer carries one.
					StringBuilder message = new StringBuilder();
					message.append(getResources().getString(R.string.ws_success_false));
					if (response.has("error")) {
						message.append(" " + response.get("error").getAsString());
					}
					Toast.makeText(getBaseContext(), message.toString(), Toast.LENGTH_LONG).show();
				}
			}
		};
	}

	private Response.ErrorListener createListParkingErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				createLoader(R.id.loader, false);
				// An IllegalStateException while the message is built or shown is logged rather
				// than thrown out of the callback.
				try {
					Toast.makeText(getApplicationContext(), MPTools.getErrorMessage(error), Toast.LENGTH_LONG).show();
				} catch (IllegalStateException e) {
					Log.e("MYDEBUG", "IllegalStateException");
				}
			}
		};
	}
}
