// Stand-in for the Google Maps Android API's GoogleMap (a renderer and Play service that cannot be
// had here): keeps the markers, circles, polylines and listeners that callers set, in public fields a
// test can read, and lets a test fire a marker click, map click or map long click as a user would.
// Draws nothing and has no camera or location layer.
package com.google.android.gms.maps;

import android.location.Location;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	/** What is on the map now, in the order it was added; clear() empties them. */
	public final List<Marker> markers = new ArrayList<Marker>();
	public final List<Circle> circles = new ArrayList<Circle>();
	public final List<Polyline> polylines = new ArrayList<Polyline>();

	public OnMarkerClickListener onMarkerClickListener;
	public OnMapClickListener onMapClickListener;
	public OnMapLongClickListener onMapLongClickListener;

	GoogleMap() {
	}

	public final Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public final Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(options);
		circles.add(circle);
		return circle;
	}

	public final Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options);
		polylines.add(polyline);
		return polyline;
	}

	/** Removes every marker, circle and polyline; listeners stay. */
	public final void clear() {
		markers.clear();
		circles.clear();
		polylines.clear();
	}

	public final void moveCamera(CameraUpdate update) {
	}

	public final void animateCamera(CameraUpdate update) {
	}

	/** There is no location layer, so there is no my-location fix. */
	public final Location getMyLocation() {
		return null;
	}

	public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public final void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	public final void setOnMapLongClickListener(OnMapLongClickListener listener) {
		onMapLongClickListener = listener;
	}

	/** A tap on the marker: returns what the listener returns, false when none is set. */
	public boolean fireMarkerClick(Marker marker) {
		return onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
	}

	/** A tap on the map at point; nothing happens when no listener is set. */
	public void fireMapClick(LatLng point) {
		if (onMapClickListener != null)
			onMapClickListener.onMapClick(point);
	}

	/** A long press on the map at point; nothing happens when no listener is set. */
	public void fireMapLongClick(LatLng point) {
		if (onMapLongClickListener != null)
			onMapLongClickListener.onMapLongClick(point);
	}
}
