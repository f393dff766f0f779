// Stand-in for the Google Maps Android API's CameraUpdate (a renderer and Play service that cannot
// be had here): a camera move; nothing is drawn, so it holds nothing.
package com.google.android.gms.maps;

public final class CameraUpdate {

	CameraUpdate() {
	}
}
