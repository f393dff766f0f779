// Stand-in for the Google Maps Android API's BitmapDescriptor (a renderer and Play service that
// cannot be had here): a marker icon; nothing is drawn, so it holds nothing.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	BitmapDescriptor() {
	}
}
