// Stand-in for the Google Maps Android API's BitmapDescriptor (a renderer and Play service that
// cannot be had here): holds the bitmap a marker would be drawn with.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

	public final Bitmap bitmap;

	BitmapDescriptor(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
