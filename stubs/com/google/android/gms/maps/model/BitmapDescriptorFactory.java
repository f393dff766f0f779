// Stand-in for the Google Maps Android API's BitmapDescriptorFactory (a renderer and Play service
// that cannot be had here): makes a marker icon of a bitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromBitmap(Bitmap image) {
		return new BitmapDescriptor();
	}
}
