/*
 * Shows the confirmation screen after a booking is made: it reads the parking spot from an intent
 * JSON extra or from the shared search singleton, plus an optional discounted price and access
 * code or phone numbers from the extras. initUI then fills the message, price, owner name,
 * address, dates and access notes, and initMap centres a marker on the spot. The embedded MapView
 * gets each lifecycle callback forwarded by hand. Both the OK button and the back key return to
 * the pre-search screen with CLEAR_TOP, and the screen closes on resume once the user is logged
 * out.
 */
package com.solvalia.solvalia;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvalia.application.MyApplication;
import com.solvalia.solvalia.api.MPFilterSearch;
import com.solvalia.solvalia.api.MPTools;
import com.solvalia.solvalia.api.MPUser;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class MPBookingCompleteActivity extends MPUserManager {
	private JsonObject parking;
	private MPFilterSearch filters = MPFilterSearch.getInstance();
	/**
	 * -1 means no discounted price was passed; any value above -1 replaces the parking's total
	 * price in initUI.
	 */
	private float discount = -1;
	private String axible_code = null;
    private String axible_mode = null;
    private String axible_in_phone = null;
    private String axible_out_phone = null;
	//current user
	private MPUser me = MPUser.getInstance();
	MapView mMapView;
	GoogleMap googleMap;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_booking_complete);

		parking = getCurrentParking();
		final Bundle bundle = getIntent().getExtras();
		// The default of -1 leaves discount untouched when the key is absent; a passed 0 counts as
		// a discount because 0 > -1.
		if(bundle != null && bundle.getFloat("discountPrice", -1) > -1) {
            discount = bundle.getFloat("discountPrice");
        }
		if(bundle != null) {
            // Each of these stays null when its key is missing; initUI tests them with
            // TextUtils.isEmpty before use.
            axible_code = bundle.getString("axible_code");
            axible_mode = bundle.getString("axible_mode");
            axible_in_phone = bundle.getString("axible_in_phone");
            axible_out_phone = bundle.getString("axible_out_phone");
        }
		//init map
		mMapView = (MapView) findViewById(R.id.map);
		// The MapView does not follow the activity lifecycle on its own, so onCreate here and the
		// overrides below forward each callback to it.
		mMapView.onCreate(savedInstanceState);
		mMapView.onResume();
		MapsInitializer.initialize(this);
		// When getMap returns null, no camera move and no marker are set up, while the rest of the
		// screen still fills.
		googleMap = mMapView.getMap();
		if(googleMap != null) {
			//if map is loaded
			initMap();
		}

		// Runs last because it reads parking, discount and the axible fields set above.
		initUI();
	}

	public void onResume() {
		super.onResume();
		mMapView.onResume();
		// A logout that happened while this screen was paused closes it as soon as it comes back.
		if(!me.isLoggedIn()) finish();
	}

	@Override
	public void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mMapView.onLowMemory();
	}
	
	@Override
	public void onLogout() {
		finishActivity();
	}
	
	private JsonObject getCurrentParking() {
		// The spot handed on by the screen that opened this one, else the search's current spot.
		String handedOn = getIntent().getStringExtra("parking");
		// The cast expects the extra to hold a JSON object string.
		return handedOn != null ? (JsonObject) new JsonParser().parse(handedOn) : filters.getCurrentParking();
	}

	private void initUI() {
		//message explication
		TextView tIb = (TextView) findViewById(R.id.explain_ib);
		// For instant booking, phone mode takes priority over a code, a code alone adds a visible
		// code line, and otherwise generic instant text is shown; non-instant bookings get their
		// own text.
		if(MPTools.isInstantBookingFromDictionary(parking)) {
            // is axible
            if(!TextUtils.isEmpty(axible_mode) && "phone".equalsIgnoreCase(axible_mode)) {
                // The in phone number fills the first placeholder and the out phone number the
                // second.
                String txt = String.format(S(R.string.MPBookingCompleteActivity_bcibaxible_phone),
                        axible_in_phone,
                        axible_out_phone);
                tIb.setText(txt);
            }
            else if(!TextUtils.isEmpty(axible_code)) {
                TextView axible = (TextView) findViewById(R.id.axible_code);
                axible.setText(getResources().getString(R.string.MPDetailBookingActivity_axible) + " " + axible_code);
                axible.setVisibility(View.VISIBLE);
                tIb.setText(S(R.string.MPBookingCompleteActivity_bcibaxible));
            }
            else {
                tIb.setText(S(R.string.MPBookingCompleteActivity_bcib));
            }
        }
		else tIb.setText(S(R.string.MPBookingCompleteActivity_bcnib));
		//price
		TextView price = (TextView) findViewById(R.id.price);
		// For example, a passed discount of 12.5 shows getPriceString(12.5) instead of the
		// parking's total price.
		if(discount > -1) {
			price.setText(MPTools.getPriceString(discount));
		}
		else {
			price.setText(MPTools.getTotalPriceFromDictionary(parking));
		}
		//name
		TextView tv = (TextView) findViewById(R.id.user_name);
		final boolean isCompany = MPTools.isCompanyFromDictionary(parking);
		if(isCompany) {
			tv.setText(MPTools.getCompanyNameFromDictionary(parking));
		}
		else {
			String txt;
			String firstname = MPTools.getUserFirstNameFromDictionary(parking);
			String lastname = MPTools.getUserLastNameFromDictionary(parking);
			// First name goes above the last name, and only the first name gets the heavy
			// typeface; for "Anna" and "Berg" the text is "Anna\nBerg" with the span over
			// characters 0 to 4.
			if(!TextUtils.isEmpty(firstname)) {
				if(!TextUtils.isEmpty(lastname)) {
					txt = firstname + "\n" + lastname;
				}
				else {
					txt = firstname;
				}
				SpannableStringBuilder sBuilder = new SpannableStringBuilder();
				sBuilder.append(txt);

				//Set Font
				int start = txt.indexOf(firstname);
				CalligraphyTypefaceSpan typefaceSpan =
						new CalligraphyTypefaceSpan(TypefaceUtils.load(
								MyApplication.getAppContext().getAssets(),
								"fonts/Raleway-Heavy.ttf"));
				// If the span cannot be set, the name still shows in the default font.
				try {
					sBuilder.setSpan(typefaceSpan, start, start + firstname.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				catch(Exception e) {
					//can't use typeface
				}
				tv.setText(sBuilder);
			}
			else {
				// With no first name, only the last name shows, or an empty string when both are
				// missing.
				if(TextUtils.isEmpty(lastname)) lastname = "";
				tv.setText(lastname);
			}
		}
		//address
		TextView tvAddress = (TextView) findViewById(R.id.address);
		String address = MPTools.getAddressFromDictionary(parking);
		String city = MPTools.getCityFromDictionary(parking);
		// The city sits on its own line in the heavy typeface; lastIndexOf keeps the span on that
		// line even when the address contains the same word, e.g. "1 Paris Road" with city
		// "Paris".
		if(!TextUtils.isEmpty(city)) {
			String txt = address + "\n" + city;
			SpannableStringBuilder sBuilder = new SpannableStringBuilder();
			sBuilder.append(txt);
			//Set Font
			int start = txt.lastIndexOf(city);
			CalligraphyTypefaceSpan typefaceSpan =
					new CalligraphyTypefaceSpan(TypefaceUtils.load(
							MyApplication.getAppContext().getAssets(),
							"fonts/Raleway-Heavy.ttf"));
			try {
				sBuilder.setSpan(typefaceSpan, start, start + city.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			catch(Exception e) {
				//can't use typeface
			}
			tvAddress.setText(sBuilder);
		}
		else {
			// Without a city, the address shows as plain text.
			tvAddress.setText(address);
		}
		//Set dates
		setFilterFromTo();

		//More Info
		addHowToAccess(parking);

		//Itinerary
		ImageButton bt_itinerary = (ImageButton) findViewById(R.id.bt_itinerary);
		bt_itinerary.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View vie) {travel();}
		});

		//ok
		Button bt = (Button) findViewById(R.id.bt_ok);
		final Context activity = this;
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View vie) {
				Intent intent = new Intent(activity, MPPreSearchActivity.class);
				// CLEAR_TOP reuses an existing pre-search screen and drops the activities above
				// it, this one included.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(intent);
			}
		});
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Back does the same as the OK button; returning true consumes the key, so the default
		// back handling does not run.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(this, MPPreSearchActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			ret = true;
		}
		else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	private void setFilterFromTo() {
		//from columns
		TextView from_day = (TextView) findViewById(R.id.from_day);
		// The dates come from the shared search filters, not from the parking object, and each end
		// is split into day name, month, time and day number.
		from_day.setText(filters.formatedDay(filters.getFrom()));
		TextView from_month = (TextView) findViewById(R.id.from_month);
		from_month.setText(filters.formatedMonth(filters.getFrom()));
		TextView from_hour = (TextView) findViewById(R.id.from_hour);
		from_hour.setText(filters.formatedTime(filters.getFrom()));
		TextView from_day_num = (TextView) findViewById(R.id.from_day_num);
		from_day_num.setText(filters.formatedDayNumber(filters.getFrom()));
		//to columns
		TextView to_day = (TextView) findViewById(R.id.to_day);
		to_day.setText(filters.formatedDay(filters.getTo()));
		TextView to_month = (TextView) findViewById(R.id.to_month);
		to_month.setText(filters.formatedMonth(filters.getTo()));
		TextView to_hour = (TextView) findViewById(R.id.to_hour);
		to_hour.setText(filters.formatedTime(filters.getTo()));
		TextView to_day_num = (TextView) findViewById(R.id.to_day_num);
		to_day_num.setText((filters.formatedDayNumber(filters.getTo())));
	}

	private void addHowToAccess(JsonObject parking) {
		LinearLayout block_hta = (LinearLayout) findViewById(R.id.block_hta);
		String hta = MPTools.getHowToAccessFromDictionnary(parking);
		// The access notes block shows only when the text is longer than two characters; otherwise
		// it is hidden.
		if(!TextUtils.isEmpty(hta) && hta.length() > 2) {
			TextView spot_hta = (TextView) findViewById(R.id.spot_hta);
			spot_hta.setText(hta);
			block_hta.setVisibility(View.VISIBLE);
		}
		else block_hta.setVisibility(View.GONE);
	}

	private void initMap() {
		UiSettings settings = googleMap.getUiSettings();
		googleMap.setMyLocationEnabled(true);
		googleMap.setTrafficEnabled(false);
		settings.setAllGesturesEnabled(true);
		settings.setCompassEnabled(false);
		settings.setMyLocationButtonEnabled(true);
		settings.setRotateGesturesEnabled(true);
		settings.setScrollGesturesEnabled(true);
		settings.setTiltGesturesEnabled(true);
		settings.setZoomControlsEnabled(false);
		settings.setZoomGesturesEnabled(true);
		if(parking != null) {
			// The camera is centred on the spot at zoom 11 with no tilt or bearing, and the marker
			// uses the same coordinates.
			googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(MPTools.getLatLongFromDictionnary(parking), 11, 0, 0)));
			googleMap.addMarker(new MarkerOptions().position(MPTools.getLatLongFromDictionnary(parking)).title("0").icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker)));
		}
	}

	private void travel() {
		LatLng dest = MPTools.getLatLongFromDictionnary(parking);
		// %f follows the default locale, which may use a decimal comma; replacing it gives a dot,
		// so 48,856600 becomes 48.856600 and cannot clash with the comma that separates the
		// coordinates.
		String lat = String.format("%f", dest.latitude).replace(",", ".");
		String longi = String.format("%f", dest.longitude).replace(",", ".");
		// The daddr query asks for directions to the spot, and the URL opens in whatever app
		// handles it.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("http://maps.google.com/maps?daddr=%s,%s", lat, longi)));
		startActivity(intent);
	}
}
