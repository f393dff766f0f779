/*
 * Checks that ChatMapActivity, given idx, lan, lon, an accuracy text and a send time, writes into
 * txtStatus the coordinates with five decimals, the time as yyyy.MM.dd a hh:mm and the accuracy in
 * whole metres. It also checks that one marker is placed at that point.
 */
package com.brilalor.cloveservnew;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatMapTest extends AppHarness {

	@Test
	public void sentPositionShowsMarkerAddressTimeAndAccuracy() throws Exception {
		long time = System.currentTimeMillis();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatMapActivity.class)
			.putExtra("idx", 1L).putExtra("lan", 37.5665f).putExtra("lon", 126.978f)
			.putExtra("locaccu", "120.5").putExtra("time", time);
		ChatMapActivity map = launch(ChatMapActivity.class, intent);
		// An accuracy of 120.5 must show as 120m, not 121m.
		String expected = map.getString(R.string.detail_address1) + "37.56650, 126.97800\n"
			+ map.getString(R.string.sent_time) + new SimpleDateFormat("yyyy.MM.dd a hh:mm").format(new Date(time)) + "\n"
			+ map.getString(R.string.loc_diff) + " : 120m";
		waitFor(() -> text(map, R.id.txtStatus).equals(expected));
		GoogleMap gmap = ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.bmapView)).getMap();
		// The expected LatLng is built from the same float values as the extras, so both sides
		// carry the same precision.
		assertEquals(new LatLng(37.5665f, 126.978f), gmap.markers.get(0).getPosition());
	}
}
