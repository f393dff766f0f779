// Stand-in for the Google Maps Android API's Marker (a renderer and Play service that cannot be had
// here): a marker kept on a GoogleMap stand-in with what its MarkerOptions gave it.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

	private final GoogleMap map;
	private final LatLng position;
	private final BitmapDescriptor icon;
	private final String title;
	private final String snippet;

	public Marker(GoogleMap map, MarkerOptions options) {
		this.map = map;
		position = options.getPosition();
		icon = options.getIcon();
		title = options.getTitle();
		snippet = options.getSnippet();
	}

	public LatLng getPosition() {
		return position;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	/** Null when no title was set. */
	public String getTitle() {
		return title;
	}

	/** Null when no snippet was set. */
	public String getSnippet() {
		return snippet;
	}

	/** Takes the marker off its map. */
	public void remove() {
		map.markers.remove(this);
	}
}
