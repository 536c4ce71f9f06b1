// Stand-in for Google Play services maps: a camera move built by CameraUpdateFactory and given to animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

	private final CameraPosition cameraPosition;

	CameraUpdate(CameraPosition cameraPosition) {
		this.cameraPosition = cameraPosition;
	}

	CameraPosition getCameraPosition() {
		return cameraPosition;
	}
}
