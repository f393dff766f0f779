// Stand-in for the Google Maps Android API's Circle (a renderer and Play service that cannot be had
// here): a circle kept on a GoogleMap stand-in with the centre and radius its CircleOptions gave it.
package com.google.android.gms.maps.model;

public final class Circle {

	private final LatLng center;
	private final double radius;

	public Circle(CircleOptions options) {
		center = options.getCenter();
		radius = options.getRadius();
	}

	public LatLng getCenter() {
		return center;
	}

	/** In metres. */
	public double getRadius() {
		return radius;
	}
}
