/*
 * Shows one parking spot on a Google map with its owner's name, avatar, address and a button that
 * opens directions to it. onCreate first chooses the spot JSON: a "booking" extra is parsed into
 * booking and getCurrentParking then returns that same object; a "parking" extra is parsed
 * directly; otherwise the spot held by the MPFilterSearch singleton is used. The spot must be
 * chosen before initMap and initUI run, because both read the parking field. Each lifecycle call
 * the activity receives is forwarded to the MapView.
 */
package com.solvalia.solvalia;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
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
import com.squareup.picasso.Picasso;

import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class MPMapActivity extends MPUserManager {

    /**
     * Shared search-state singleton. It supplies the current spot when no extra names one.
     */
    MPFilterSearch filters = MPFilterSearch.getInstance();

    MapView mMapView;
    GoogleMap googleMap;
    /**
     * The spot's JSON, read by initUI, initMap and the route button. It stays null if parsing an
     * extra throws, because those exceptions are swallowed.
     */
    private JsonObject parking;
    /**
     * Set only from the "booking" extra. When it is non-null, getCurrentParking returns it instead
     * of the filter's spot.
     */
    private JsonObject booking = null;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        Bundle extras = getIntent().getExtras();
        // A "booking" extra takes priority over a "parking" extra, and both are JSON strings. The
        // cast to JsonObject throws if the text is a JSON array or primitive, and the empty catch
        // then leaves parking null.
        if(extras != null && extras.getString("booking") != null){
            JsonParser parser = new JsonParser();
            try {
                booking = (JsonObject) parser.parse(extras.getString("booking"));
                parking = getCurrentParking();
            } catch (Exception e) {}
        } else if(extras != null && extras.getString("parking") != null){
            JsonParser parser = new JsonParser();
            try {
                parking = (JsonObject) parser.parse(extras.getString("parking"));
            } catch (Exception e) {}
        } else {
            parking = getCurrentParking();
        }

        // MapView
        mMapView = (MapView) findViewById(R.id.mapView);
        // The MapView must receive the saved state through onCreate before any other call is made
        // on it.
        mMapView.onCreate(savedInstanceState);
        // Resumed right away so the map draws on this screen. The activity's own onResume, onPause
        // and onDestroy forward to the MapView as well.
        mMapView.onResume();

        MapsInitializer.initialize(this);
        // getMap can return null, so initMap runs only when a map is available, while initUI runs
        // in every case.
        googleMap = mMapView.getMap();

        if(googleMap!=null) {
            initMap();
        }

        initUI();
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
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

    // UI
    private void initUI() {
        // Company spots show the company name. Personal spots show the first name and, if present,
        // the last name.
        boolean isCompany = MPTools.isCompanyFromDictionary(parking);
        if(isCompany) {
            ((TextView) findViewById(R.id.user_name)).setText(MPTools.getCompanyNameFromDictionary(parking));
        } else{
            StringBuilder name = new StringBuilder();
            name.append(MPTools.getUserFirstNameFromDictionary(parking));
            String lastname = MPTools.getUserLastNameFromDictionary(parking);
            if(!TextUtils.isEmpty(lastname)) {
                // The newline is added only when a first name comes before it: "Ann" and "Lee"
                // give "Ann\nLee", while an empty first name gives just "Lee".
                if(name.length() > 0){
                    name.append("\n" + lastname);
                } else {
                    name.append(lastname);
                }

                // Typeface
                SpannableStringBuilder sBuilder = new SpannableStringBuilder();
                sBuilder.append(name.toString());
                // Only the last-name range gets the Raleway-Regular typeface; the first name keeps
                // the TextView's own font.
                CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/Raleway-Regular.ttf"));
                try {
                    // indexOf finds the first occurrence of the last name in the text. If setSpan
                    // throws, the name is still shown, without the span.
                    sBuilder.setSpan(typefaceSpan, name.toString().indexOf(lastname), name.toString().indexOf(lastname) + lastname.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                } catch (Exception e) {}

                ((TextView) findViewById(R.id.user_name)).setText(sBuilder);
            } else {
                ((TextView) findViewById(R.id.user_name)).setText(name.toString());
            }
        }

        String url_avatar= MPTools.getUrlAvatarFromDictionary(parking);
        ImageView avatar = (ImageView) findViewById(R.id.rlp_avatar);
        // With no avatar URL, the ImageView keeps the image set in the layout. Otherwise Picasso
        // shows ph_avatar while loading and again on failure.
        if (!TextUtils.isEmpty(url_avatar))
            Picasso.with(MyApplication.getAppContext()).load(url_avatar).placeholder(R.drawable.ph_avatar).error(R.drawable.ph_avatar).into(avatar);

        // The instant-booking badge is only ever made visible here and never hidden, so its
        // default visibility comes from the layout.
        if(MPTools.isInstantBookingFromDictionary(parking)){
            findViewById(R.id.ct_book_instantly).setVisibility(View.VISIBLE);
        }

        TextView spot_address = (TextView) findViewById(R.id.spot_address);
        spot_address.setText(MPTools.getAddressFromDictionary(parking));

        Button bt_show_route = (Button) findViewById(R.id.bt_show_route);
        String txt = getResources().getString(R.string.MPMapActivity_show);
        String toFind = getResources().getString(R.string.MPMapActivity_googlemaps);
        SpannableStringBuilder sBuilder = new SpannableStringBuilder();
        // The label is shown upper-cased, but the span offsets come from the lower-cased text, so
        // the MPMapActivity_googlemaps string is found whatever its case. If it is absent, indexOf
        // gives -1, setSpan throws, and the label stays unstyled.
        sBuilder.append(txt.toUpperCase(Locale.getDefault()));
        CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/Raleway-Regular.ttf"));
        try {
            sBuilder.setSpan(typefaceSpan, txt.toLowerCase(Locale.getDefault()).indexOf(toFind.toLowerCase()), txt.toLowerCase().indexOf(toFind.toLowerCase()) + toFind.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        } catch (Exception e) {}
        bt_show_route.setText(sBuilder);
        bt_show_route.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Url to show road map
                LatLng dest = MPTools.getLatLongFromDictionnary(parking);
                // %f formats in the default locale, which may print a decimal comma. Replacing the
                // comma keeps the URL readable, so "48,856600" becomes "48.856600".
                String lat = String.format("%f", dest.latitude).replace(",", ".");
                String longi = String.format("%f", dest.longitude).replace(",", ".");
                // ACTION_VIEW with a Maps URL whose daddr is the spot lets the system pick an app
                // to show directions to that destination.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(String.format("http://maps.google.com/maps?daddr=%s,%s", lat, longi)));
                startActivity(intent);
            }
        });
    }

    private void initMap() {
        UiSettings settings = googleMap.getUiSettings();

        // Shows the user's own position and the my-location button so it can be compared with the
        // spot's marker.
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

        // Without a spot, the camera keeps its default position and no marker is drawn. Otherwise
        // the camera animates to zoom 11 centred on the spot, and a pin with an empty title marks
        // it.
        if(parking != null) {
            // Zoom in, animating the camera.
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(MPTools.getLatLongFromDictionnary(parking)).zoom(11).build()));
            // Marker
            googleMap.addMarker(new MarkerOptions()
                    .position(MPTools.getLatLongFromDictionnary(parking))
                    .title("")
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.location_pin))
            );
        }
    }

    // Tools
    private JsonObject getCurrentParking(){
        // The booking wins over the filter's spot. In onCreate's first branch, booking has just
        // been set, so this returns it. In the last branch, booking is still null, so the filter's
        // spot is returned.
        return  (booking != null) ? booking : filters.getCurrentParking();
    }

}
