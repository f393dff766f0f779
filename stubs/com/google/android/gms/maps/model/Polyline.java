// Stand-in for the Google Maps Android API's Polyline (a renderer and Play service that cannot be
// had here): a line kept on a GoogleMap stand-in with the points its PolylineOptions gave it.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

	private final List<LatLng> points;

	public Polyline(PolylineOptions options) {
		points = new ArrayList<LatLng>(options.getPoints());
	}

	public List<LatLng> getPoints() {
		return points;
	}
}
