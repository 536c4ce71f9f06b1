// Stand-in for Google Play services maps: a view placed in layouts that hands out one GoogleMap.
// It draws nothing; the GoogleMap only keeps what the app puts on it.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

	private final GoogleMap map = new GoogleMap();

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void onLowMemory() {
	}

	/**
	 * Never null here, though the real getMap can be null when the map isn't ready.
	 */
	public GoogleMap getMap() {
		return map;
	}
}
