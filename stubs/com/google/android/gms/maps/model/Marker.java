// Stand-in for the Google Maps Android API's Marker (a renderer and Play service that cannot be had
// here): a marker kept on a GoogleMap stand-in with the position, title and snippet its MarkerOptions
// gave it.
package com.google.android.gms.maps.model;

public final class Marker {

	private final LatLng position;
	private final String title;
	private final String snippet;

	public Marker(MarkerOptions options) {
		position = options.getPosition();
		title = options.getTitle();
		snippet = options.getSnippet();
	}

	public LatLng getPosition() {
		return position;
	}

	/** Null when no title was set. */
	public String getTitle() {
		return title;
	}

	/** Null when no snippet was set. */
	public String getSnippet() {
		return snippet;
	}
}
