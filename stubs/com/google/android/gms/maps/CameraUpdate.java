// Stand-in for the Google Maps Android API's CameraUpdate (a renderer and Play service that cannot
// be had here): records where the camera was asked to go, so a test can read it from GoogleMap.camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

	/** The centre asked for; null for a bounds update. */
	public final LatLng target;
	/** The zoom level asked for; NaN for a bounds update. */
	public final float zoom;
	/** The area to fit; null for a centre-and-zoom update. */
	public final LatLngBounds bounds;
	/** Padding in pixels around bounds. */
	public final int padding;

	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.padding = padding;
	}
}
