// Stand-in for Google Play services maps: the map's gesture and control switches the app sets.
package com.google.android.gms.maps;

public class UiSettings {

	/**
	 * All switches start false here, while the real map has gestures, compass and zoom controls on
	 * by default.
	 */
	private boolean compassEnabled;
	private boolean myLocationButtonEnabled;
	private boolean rotateGesturesEnabled;
	private boolean scrollGesturesEnabled;
	private boolean tiltGesturesEnabled;
	private boolean zoomControlsEnabled;
	private boolean zoomGesturesEnabled;

	UiSettings() {
	}

	public void setAllGesturesEnabled(boolean enabled) {
		rotateGesturesEnabled = enabled;
		scrollGesturesEnabled = enabled;
		tiltGesturesEnabled = enabled;
		zoomGesturesEnabled = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		compassEnabled = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		rotateGesturesEnabled = enabled;
	}

	public void setScrollGesturesEnabled(boolean enabled) {
		scrollGesturesEnabled = enabled;
	}

	public void setTiltGesturesEnabled(boolean enabled) {
		tiltGesturesEnabled = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}

	public void setZoomGesturesEnabled(boolean enabled) {
		zoomGesturesEnabled = enabled;
	}
}
