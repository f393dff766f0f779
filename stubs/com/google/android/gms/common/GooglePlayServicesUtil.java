// Stand-in for Google Play services' GooglePlayServicesUtil (a Play service that cannot be had here):
// reports the services as available (0, SUCCESS), since the map stand-in in this tree is what
// answers the callers.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return 0;
	}
}
