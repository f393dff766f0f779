// Stand-in for the Google Maps Android API's SupportMapFragment (a renderer and Play service that
// cannot be had here): a support Fragment whose view is an empty FrameLayout and which hands out
// one GoogleMap stand-in that keeps what is added to it. Draws nothing.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private final GoogleMap mMap = new GoogleMap();

	public SupportMapFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(inflater.getContext());
	}

	/** The one map of this fragment. */
	public final GoogleMap getMap() {
		return mMap;
	}
}
