// Stand-in for Google Play services maps: the map the app configures, moves and puts markers on.
// It draws nothing; it keeps the markers (in the order added) and the last camera position,
// and can deliver a user's tap on a marker or on the map to the listeners the app registered.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private CameraPosition cameraPosition;
	private boolean myLocationEnabled;
	private boolean trafficEnabled;
	private OnMarkerClickListener markerClickListener;
	private OnMapClickListener mapClickListener;

	GoogleMap() {
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public void setTrafficEnabled(boolean enabled) {
		trafficEnabled = enabled;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void animateCamera(CameraUpdate update) {
		// Takes effect at once here; the real map moves the camera over an animation.
		cameraPosition = update.getCameraPosition();
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public void clear() {
		markers.clear();
	}

	/** Last camera position set by animateCamera, or null if the camera was never moved. */
	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	/** Markers currently on the map, in the order they were added. */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(markers);
	}

	/** A user taps this marker: the registered OnMarkerClickListener gets it. Returns its answer (false if none). */
	public boolean clickMarker(Marker marker) {
		// With no listener, or one that returns false, nothing else happens here, whereas the real
		// map centres on the marker and shows its info window.
		return markerClickListener != null && markerClickListener.onMarkerClick(marker);
	}

	/** A user taps the map at this point: the registered OnMapClickListener gets it. */
	public void clickMap(LatLng point) {
		if (mapClickListener != null) {
			mapClickListener.onMapClick(point);
		}
	}
}
