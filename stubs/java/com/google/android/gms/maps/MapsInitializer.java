// Stand-in for Google Play services maps: initialization the app runs before using a map. Nothing to set up here.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

	private MapsInitializer() {
	}

	public static int initialize(Context context) {
		return 0;
	}
}
