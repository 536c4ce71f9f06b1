/*
 * Shows the current search's parking offers as markers on a Google map, with an info panel for the
 * selected offer and, for searches around the user's position, a from/to date header. Search state
 * lives in the MPFilterSearch singleton. Each marker title holds its offer's list index, and the
 * host activity must implement MapFragmentItemClickListener to open details and track the selected
 * index. onCreateView builds the map and calls initMap, which places markers or centres on one
 * offer and starts location updates. refresh redraws everything after the search changes.
 */
package com.solvalia.solvalia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonObject;
import com.solvalia.application.MyApplication;
import com.solvalia.solvalia.api.MPFilterSearch;
import com.solvalia.solvalia.api.MPTools;
import com.squareup.picasso.Picasso;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class MapViewFragment extends Fragment implements GoogleMap.OnMarkerClickListener, LocationListener{
	public static final String ARG_ITEM_ID = "search_map_fragment";
	
	MapView mMapView;
	GoogleMap googleMap;
	FragmentActivity activity;

	/**
	 * Index of the selected offer in the search list, or -1 when none is selected; it is reported
	 * to the host through setPositionMap.
	 */
	private int currentIdxParking = -1;
	/**
	 * Location updates come at most every 400 ms and only after a move of 1000 m;
	 * onLocationChanged unregisters after acting on a fix.
	 */
	private static final long MIN_TIME = 400;
    private static final float MIN_DISTANCE = 1000;
    
	RelativeLayout infoBulle;
	/**
	 * The marker drawn with the selected pin. Fake offers never become currentMarker, even though
	 * they can be the selected index.
	 */
	private Marker currentMarker;
	private LocationManager locationManager;
	
	 /**
	  * The host activity must provide these callbacks. onAttach casts the activity to this
	  * interface and only logs if the cast fails, which leaves the field null.
	  */
	 public interface MapFragmentItemClickListener {
		public void goToDetail(int index);	
		public void setPositionMap(int p);
	}
	
	 MapFragmentItemClickListener ifaceItemClickListener;
	 
	 private View aView;

	/**
	 * Stores parkingId in the arguments. initMap checks only whether it is -1: -1 shows every
	 * offer, and any other value centres the camera on MPFilterSearch's current offer.
	 */
	public static MapViewFragment newInstance(int parkingId) {
		MapViewFragment f = new MapViewFragment();

		Bundle args = new Bundle();
		args.putInt("parkingId", parkingId);
		f.setArguments(args);

		return f;
	}	 
	 
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			ifaceItemClickListener = (MapFragmentItemClickListener) activity;
			
       } catch (Exception e) {
            Log.e("MYDEBUG", "ListviewFragment error");
        }
	}
	
	public MapViewFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Cached so the layout listener and initMap can reach the host. It is later cast to
		// MPSearchActivity, so the fragment depends on that activity.
		activity = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_map, container, false);
		aView = view;

		ViewTreeObserver vto = view.getViewTreeObserver(); 
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// Once only: applyPadding sets new layout params, which asks for another layout.
				view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				// The bottom margin lifts the info panel above the host's bottom bar, whose height
				// is only known once layout has run.
				applyPadding(((MPSearchActivity)activity).getHeightBottomBar());
			}});


		MPFilterSearch filters = MPFilterSearch.getInstance();
		LinearLayout ct_from_to = (LinearLayout) view.findViewById(R.id.ct_from_to);
		// The from/to header is shown only for a search around the user's position.
		if (filters.getUseMyLocation()) {
			ct_from_to.setVisibility(View.VISIBLE);
		    initFromTo(view);
		} else {
			ct_from_to.setVisibility(View.GONE);			
		}

		mMapView = (MapView) view.findViewById(R.id.mapView);		
		// MapView does not follow the fragment lifecycle by itself, so create, resume, pause,
		// destroy and low memory are forwarded by hand here and in the callbacks below.
		mMapView.onCreate(savedInstanceState);
		mMapView.onResume();

		infoBulle = (RelativeLayout)view.findViewById(R.id.layout_parking);
		infoBulle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// -1 means no offer is selected, so a tap on the panel does nothing.
				if ( currentIdxParking>=0 ) {
					ifaceItemClickListener.goToDetail(currentIdxParking);
				}
			}
		});
		
		// Initialize the maps API before getting the GoogleMap from the MapView

		MapsInitializer.initialize(getActivity());

		googleMap = mMapView.getMap();
		// getMap returns null when map services are unavailable; the map then gets no markers,
		// settings or listeners.
		if (googleMap!=null) {
			initMap();
		}
		

		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		mMapView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pausing drops the selection: the pin is reset, the panel hidden and the host told -1.
		if (currentMarker!=null) {
			currentMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.location_pin));
			infoBulle.setVisibility(View.GONE);
			ifaceItemClickListener.setPositionMap(-1);
		}
		currentMarker = null;
		currentIdxParking = -1;
		mMapView.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		mMapView.onDestroy();
		// Stops the updates initMap registered; removing a listener that onLocationChanged already
		// removed does no harm.
		if (locationManager!=null) {
			locationManager.removeUpdates(this);
		}
		if (currentMarker!=null) {
			currentMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.location_pin));
			infoBulle.setVisibility(View.GONE);
			ifaceItemClickListener.setPositionMap(-1);
		}
		currentMarker = null;
		aView = null;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mMapView.onLowMemory();
	}
	

	private void initMap() {
		UiSettings settings = googleMap.getUiSettings();
		
		if ( MPFilterSearch.getInstance().getUseMyLocation() ) {
			googleMap.setMyLocationEnabled(true);
		}
		googleMap.setTrafficEnabled(false);
		googleMap.setOnMarkerClickListener(this);
		
		settings.setAllGesturesEnabled(true);
		settings.setCompassEnabled(false);
		settings.setMyLocationButtonEnabled(true);
		settings.setRotateGesturesEnabled(false);
		settings.setScrollGesturesEnabled(true);
		settings.setTiltGesturesEnabled(false);
		settings.setZoomControlsEnabled(false);
		settings.setZoomGesturesEnabled(true);

		// Without arguments, no markers are drawn and the camera is not moved.
		Bundle bundle = this.getArguments();
		if (bundle!=null) {
			int parkingId = bundle.getInt("parkingId", -1);
			// -1 is also the default for a missing key. Any other id only animates to the current
			// offer at zoom 11 and adds no markers.
			if (parkingId==-1) {
				addMarkers();
			} else {
				JsonObject parking = MPFilterSearch.getInstance().getCurrentParking();
			
				if (parking!=null) {
					googleMap.animateCamera(CameraUpdateFactory
							.newCameraPosition(new CameraPosition(MPTools.getLatLongFromDictionnary(parking), 11.0f,
									0.0f, 0.0f)));
					
				}
			}
		}
		
		// Registered on the network provider with this fragment as the listener. It runs after
		// addMarkers, so the first addMarkers call finds locationManager still null.
		locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    	locationManager.requestLocationUpdates(
    	         LocationManager.NETWORK_PROVIDER, MIN_TIME, MIN_DISTANCE, this);
    	
    	// A tap on empty map hides the panel, resets the highlighted pin and clears the index.
    	// currentMarker is kept, so the next selection resets that icon again.
    	googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			
			@Override
			public void onMapClick(LatLng latLng) {
				if (infoBulle.getVisibility()==View.VISIBLE) {
					infoBulle.setVisibility(View.GONE);
					ifaceItemClickListener.setPositionMap(-1);
				}
				if (currentMarker!=null) {
					currentMarker.setIcon(BitmapDescriptorFactory
				            .fromResource(R.drawable.location_pin));
				}
				currentIdxParking = -1;
			}
		});
	}
	
	/**
	 * Marker for the search position; its title "-1" makes onMarkerClick ignore it.
	 */
	private MarkerOptions getCenter() {
		LatLng center = MPFilterSearch.getInstance().getGpsPosLatLng();
	    return (new MarkerOptions()
	       .position(center)
	       .title("-1")
	       .icon(BitmapDescriptorFactory
	                .fromResource(R.drawable.search_pin))
	       );
	  }
	
	/**
	 * Two camera modes: an address search adds the search pin and centres at zoom 11, and a
	 * my-location search zooms to 12 on the stored GPS position. When called from refresh, the
	 * second mode also stops location updates so a later fix cannot move the camera.
	 */
	private void addMarkers() {
		int idx = 0;
		if (!MPFilterSearch.getInstance().getUseMyLocation()) {
			LatLng center = MPFilterSearch.getInstance().getGpsPosLatLng();
			if (center != null) {
				googleMap.addMarker(getCenter());
			} else {
				// An address search has no position: the camera centres on the first offer.
				center = MPTools.getLatLongFromDictionnary(MPFilterSearch.getInstance().getParkingAtIndex(0));
			}
			googleMap.animateCamera(CameraUpdateFactory
					.newCameraPosition(new CameraPosition(center, 11.0f,
							0.0f, 0.0f)));
			
		} else {
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(MPFilterSearch.getInstance().getGpsPosLatLng(), 12);
			googleMap.animateCamera(cameraUpdate);
			
			if (locationManager!=null) {
				locationManager.removeUpdates(this);
			}
		}
		// Marker titles hold the parking index, "-1" marks the search center
		for (JsonObject parking : MPFilterSearch.getInstance().getListParkings()) {
			LatLng coord = MPTools.getLatLongFromDictionnary(parking);
			// Fake spots get their own pin. idx counts every offer, so each title matches the
			// position getParkingAtIndex expects.
			Boolean isFake = MPTools.isFakeSpotFromDictionary(parking);
			
			googleMap.addMarker(new MarkerOptions().position(coord).title(""+idx).icon(BitmapDescriptorFactory.fromResource(isFake?R.drawable.location_pinf:R.drawable.location_pin)));

			idx++;
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Titles come only from addMarkers and getCenter, so they always parse; -1 is the search
		// pin and is consumed with no effect.
		int p = Integer.parseInt(marker.getTitle());
		if (p!=-1) {
			JsonObject parking = MPFilterSearch.getInstance().getParkingAtIndex(p);
			Boolean isFake = MPTools.isFakeSpotFromDictionary(parking);
			
			// Clicking a new offer moves the selection to it, and clicking the selected one again
			// clears it. For example, clicking 3 then 3 leaves currentIdxParking at -1 with the
			// panel hidden, while clicking 3 then 5 resets pin 3 and highlights 5.
			if (currentIdxParking != p) {
				if (currentMarker!=null) {
					currentMarker.setIcon(BitmapDescriptorFactory
				            .fromResource(R.drawable.location_pin));
				}
				// Fake offers keep their own pin and are not stored as currentMarker, but they
				// still become the selected index and open the panel.
				if (!isFake) {
					currentMarker = marker;
					marker.setIcon(BitmapDescriptorFactory
				            .fromResource(R.drawable.location_pin_sel));
				}

				currentIdxParking = p;
				showParkingInfo();
			} else {
				if (currentMarker!=null && !isFake) {
					currentMarker.setIcon(BitmapDescriptorFactory
				            .fromResource(R.drawable.location_pin));
				}
				currentMarker = null;
				currentIdxParking = -1;
				if (infoBulle!=null) {
					infoBulle.setVisibility(View.GONE);
				}
			}
			// The host hears every change, including -1 after a deselect.
			ifaceItemClickListener.setPositionMap(currentIdxParking);					
		}
		// Returning true consumes the click, so the map does not centre on the marker or open its
		// default info window.
		return true;
	}

	/**
	 * Fills the panel from the offer at currentIdxParking with its avatar, name, address and
	 * price, plus the overlay used for fake spots.
	 */
	private void showParkingInfo() {
		if (infoBulle!=null) {
			infoBulle.setVisibility(View.VISIBLE);
		
			JsonObject parking = MPFilterSearch.getInstance().getParkingAtIndex(currentIdxParking);				
			Boolean isFake = MPTools.isFakeSpotFromDictionary(parking);
			if (parking!=null) {
				String url_avatar = MPTools.getUrlAvatarFromDictionary(parking);		
				ImageView iv = (ImageView) infoBulle.findViewById(R.id.rlp_avatar); 
				// Fake spots and offers without an avatar url show the placeholder; Picasso also
				// uses it while loading and on error.
				if (url_avatar!=null && !isFake ) {
					Picasso.with(MyApplication.getAppContext())
					.load(url_avatar)
					.placeholder(R.drawable.ph_avatar)
					.error(R.drawable.ph_avatar)
					.into(iv);			
				} else {
					iv.setImageDrawable(MyApplication.getAppContext().getResources().getDrawable(R.drawable.ph_avatar));		
				}
			
				TextView tv = (TextView)infoBulle.findViewById(R.id.rlp_name);
				boolean isCompany = MPTools.isCompanyFromDictionary(parking);
				// Name line: empty for fake spots, the company name for companies, and otherwise
				// the first name in Raleway Heavy above the last name. With no first name it shows
				// the last name alone, or "".
				if (isFake) {
					tv.setText("");				
				
				} else if (isCompany) {
					tv.setText(MPTools.getCompanyNameFromDictionary(parking));
				
				} else {
					String firstname = MPTools.getUserFirstNameFromDictionary(parking);
					String lastname = MPTools.getUserLastNameFromDictionary(parking);
					if (!TextUtils.isEmpty(firstname)) {
						String txt = firstname;
						if (!TextUtils.isEmpty(lastname)) {
							txt = firstname+"\n"+lastname;
						}
						SpannableStringBuilder sBuilder=new SpannableStringBuilder();
						sBuilder.append(txt);
						// txt always starts with the first name, so start is 0 and the span covers
						// exactly its characters: "Ann\nLee" spans 0 to 3.
						int start = txt.indexOf(firstname);
						CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(TypefaceUtils.load(MyApplication.getAppContext().getAssets(), "fonts/Raleway-Heavy.ttf"));
						try{
							sBuilder.setSpan(typefaceSpan, start,firstname.length()+start,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						} catch (Exception e) {
						}				

						tv.setText(sBuilder);
					} else {
						if (TextUtils.isEmpty(lastname)) {
							lastname = "";
						}
						tv.setText(lastname);					
					}
				}

				String address = MPTools.getAddressFromDictionary(parking);
				String city = MPTools.getCityFromDictionary(parking);
				if (!TextUtils.isEmpty(city)) {
					String txt = address+"\n"+city;
					SpannableStringBuilder sBuilder=new SpannableStringBuilder();
					sBuilder.append(txt);
					// lastIndexOf picks the trailing city even when the address holds the same
					// text: "1 Rue Nice\nNice" spans 11 to 15.
					int start = txt.lastIndexOf(city);
					CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(TypefaceUtils.load(MyApplication.getAppContext().getAssets(), "fonts/Raleway-Heavy.ttf"));
					try{
						sBuilder.setSpan(typefaceSpan, start,city.length()+start,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);				
					} catch (Exception e) {
					}				
					((TextView)infoBulle.findViewById(R.id.rlp_address)).setText(sBuilder);
				} else {
					((TextView)infoBulle.findViewById(R.id.rlp_address)).setText(address);
				}

				((TextView)infoBulle.findViewById(R.id.rlp_price)).setText(MPTools.getTotalPriceFromDictionary(parking));

				View ctFake = infoBulle.findViewById(R.id.ctFake);
				TextView soon = (TextView) infoBulle.findViewById(R.id.soon);
				ctFake.setVisibility(isFake ? View.VISIBLE : View.GONE);
				soon.setVisibility(isFake ? View.VISIBLE : View.GONE);
				// The fake overlay is sized to the panel less 15 px in height. Before the panel is
				// laid out both sizes are 0, and the overlay keeps its current params.
				int h = infoBulle.getHeight();
				int w = infoBulle.getWidth();
				if (h>0 && w>0) {
					ctFake.setLayoutParams(new RelativeLayout.LayoutParams(w, h-15));
				}
			}
		}
	}
	
	/**
	 * Call after the search results change: clears the selection and every marker, then redraws
	 * from MPFilterSearch. It does nothing until the map exists.
	 */
	public void refresh() {
		if (googleMap!=null) {
			currentIdxParking = -1;
			if (infoBulle!=null) {
				infoBulle.setVisibility(View.GONE);
			}
			googleMap.clear();
			addMarkers();
			
			if ( MPFilterSearch.getInstance().getUseMyLocation() ) {
				// aView is the root inflated in onCreateView and cleared in onDestroy.
				setFilterFromTo(aView);
			}
		}
	}


	/**
	 * Anchors the info panel bottom-left with a bottom margin of h pixels, replacing whatever
	 * layout params it had.
	 */
	public void applyPadding(int h) {
		if (infoBulle!=null) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, 
					RelativeLayout.LayoutParams.WRAP_CONTENT);        
			lp.setMargins(0, 0, 0, h);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
			infoBulle.setLayoutParams(lp);
		}	
	}

	/**
	 * Fills the header and makes each half open MPDatePicker with source "from" or "to". The touch
	 * listeners only tint the pressed half and return false, so the click still fires.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void initFromTo(final View v) {
		setFilterFromTo(v);
		v.findViewById(R.id.ct_from_to).setVisibility(View.VISIBLE);

		RelativeLayout ctFrom = (RelativeLayout) v.findViewById(R.id.ct_from);
		ctFrom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent datePicker = new Intent(MyApplication.getAppContext(), MPDatePicker.class);
				datePicker.putExtra("source", "from");
				startActivity(datePicker);
			}
		});
		ctFrom.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View touchedView, MotionEvent event) {
				RelativeLayout ct = (RelativeLayout) v.findViewById(R.id.ct_from);
				if (event.getAction()==MotionEvent.ACTION_DOWN) {
					ct.setBackgroundColor(getResources().getColor(R.color.lightgray));
				} else if (event.getAction()==MotionEvent.ACTION_UP) {
					ct.setBackgroundColor(getResources().getColor(R.color.white));				
				}
				return false;
			}
		});

		RelativeLayout ctTo = (RelativeLayout) v.findViewById(R.id.ct_to);
		ctTo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent datePicker = new Intent(MyApplication.getAppContext(), MPDatePicker.class);
				datePicker.putExtra("source", "to");
				startActivity(datePicker);
			}
		});
		ctTo.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View touchedView, MotionEvent event) {
				RelativeLayout ct = (RelativeLayout) v.findViewById(R.id.ct_to);
				if (event.getAction()==MotionEvent.ACTION_DOWN) {
					ct.setBackgroundColor(getResources().getColor(R.color.lightgray));
				} else if (event.getAction()==MotionEvent.ACTION_UP) {
					ct.setBackgroundColor(getResources().getColor(R.color.white));				
				}
				return false;
			}
		});
	}

	/**
	 * Writes the day name, month, time and day number of the filter's from and to values into the
	 * header; refresh calls it again so changed dates show up.
	 */
	private void setFilterFromTo(View v) {
		MPFilterSearch filters = MPFilterSearch.getInstance();
		TextView from_day = (TextView) v.findViewById(R.id.from_day);
		from_day.setText(filters.formatedDay(filters.getFrom()));

		TextView from_month = (TextView) v.findViewById(R.id.from_month);
		from_month.setText(filters.formatedMonth(filters.getFrom()));

		TextView from_hour = (TextView) v.findViewById(R.id.from_hour);
		from_hour.setText(filters.formatedTime(filters.getFrom()));

		TextView from_day_num = (TextView) v.findViewById(R.id.from_day_num);
		from_day_num.setText(filters.formatedDayNumber(filters.getFrom()));
		
		TextView to_day = (TextView) v.findViewById(R.id.to_day);
		to_day.setText(filters.formatedDay(filters.getTo()));

		TextView to_month = (TextView) v.findViewById(R.id.to_month);
		to_month.setText(filters.formatedMonth(filters.getTo()));

		TextView to_hour = (TextView) v.findViewById(R.id.to_hour);
		to_hour.setText(filters.formatedTime(filters.getTo()));

		TextView to_day_num = (TextView) v.findViewById(R.id.to_day_num);
		to_day_num.setText(filters.formatedDayNumber(filters.getTo()));
	}
	
	/**
	 * Only a my-location search reacts. The camera centres on the fix at zoom 12 and updates are
	 * removed, so later moves do not shift the map.
	 */
	@Override
	public void onLocationChanged(Location location) {
		if ( MPFilterSearch.getInstance().getUseMyLocation() ) {
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(),location.getLongitude()), 12);
			googleMap.animateCamera(cameraUpdate);
			locationManager.removeUpdates(this);
		}
	}

	/**
	 * Provider and status changes need no handling here.
	 */
	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

}
