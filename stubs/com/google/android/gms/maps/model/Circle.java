// Stand-in for the Google Maps Android API's Circle (a renderer and Play service that cannot be had
// here): a circle kept on a GoogleMap stand-in with what its CircleOptions gave it.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Circle {

	private final GoogleMap map;
	private final LatLng center;
	private final double radius;
	private final int strokeColor;
	private final float strokeWidth;
	private final int fillColor;

	public Circle(GoogleMap map, CircleOptions options) {
		this.map = map;
		center = options.getCenter();
		radius = options.getRadius();
		strokeColor = options.getStrokeColor();
		strokeWidth = options.getStrokeWidth();
		fillColor = options.getFillColor();
	}

	public LatLng getCenter() {
		return center;
	}

	/** In metres. */
	public double getRadius() {
		return radius;
	}

	public int getStrokeColor() {
		return strokeColor;
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}

	public int getFillColor() {
		return fillColor;
	}

	/** Takes the circle off its map. */
	public void remove() {
		map.circles.remove(this);
	}
}
