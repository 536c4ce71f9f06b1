// Stand-in for Google Play services maps: a marker on the map; the app reads its title and swaps its icon.
package com.google.android.gms.maps.model;

public final class Marker {

	private final LatLng position;
	private final String title;
	private BitmapDescriptor icon;

	public Marker(MarkerOptions options) {
		this.position = options.getPosition();
		this.title = options.getTitle();
		this.icon = options.getIcon();
	}

	public String getTitle() {
		return title;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}
}
