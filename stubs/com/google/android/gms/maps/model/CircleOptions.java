// Stand-in for the Google Maps Android API's CircleOptions (a renderer and Play service that cannot
// be had here): collects a circle's centre and radius in metres; the colours and stroke are not
// drawn, so they are taken and dropped.
package com.google.android.gms.maps.model;

public final class CircleOptions {

	private LatLng center;
	private double radius;

	public CircleOptions() {
	}

	public CircleOptions center(LatLng center) {
		this.center = center;
		return this;
	}

	public CircleOptions radius(double radius) {
		this.radius = radius;
		return this;
	}

	public CircleOptions strokeColor(int color) {
		return this;
	}

	public CircleOptions strokeWidth(float width) {
		return this;
	}

	public CircleOptions fillColor(int color) {
		return this;
	}

	public LatLng getCenter() {
		return center;
	}

	public double getRadius() {
		return radius;
	}
}
