/*
 * Tests Map1Activity, the child's own-position map. It marks the current fix, draws circles for
 * the pass and danger areas in BackendStub that have isAlert set, and shows the coordinates in the
 * status bar. The capture button uploads the position only while ReportLocationService is listed
 * as running. The second test turns the network provider off and delivers a GPS fix after launch.
 * area builds area records with distinct ids for the stub's lists.
 */
package com.brilalor.cloveservnew;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class MyPositionTest extends AppHarness {

	static BackendStub.Area area(int childIdx, int isAlert, String lat, String lon) {
		BackendStub.Area a = new BackendStub.Area();
		// Ids count up with the total already in both lists; since each record is added before the
		// next is built, the three here get 900, 901 and 902.
		a.id = 900 + BackendStub.passAreas.size() + BackendStub.dangerAreas.size();
		a.childIdx = childIdx; a.isAlert = isAlert; a.range = 300; a.name = "학교"; a.address = "서울"; a.lat = lat; a.lon = lon;
		return a;
	}

	@Test
	public void mapShowsPositionAndAlertingAreasAndCaptureUploads() throws Exception {
		storeLogin("child1", "01011110002", 2, 1);
		BackendStub.passAreas.add(area(2, 1, "37.57", "126.98"));
		// An area with isAlert 0 draws no circle, which is why only two circles are expected.
		BackendStub.passAreas.add(area(2, 0, "37.1", "126.1"));
		BackendStub.dangerAreas.add(area(2, 1, "37.55", "126.99"));
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(LocationReportTest.fix(37.5665, 126.978));
		Map1Activity map1 = launch(Map1Activity.class, new Intent());
		GoogleMap map = ((SupportMapFragment) map1.getSupportFragmentManager().findFragmentById(R.id.bmapView)).getMap();
		LocationReportTest.settle();
		// The one simulated fix gives exactly one marker at its coordinates.
		assertEquals(1, map.markers.size());
		assertEquals(37.5665f, (float) map.markers.get(0).getPosition().latitude, 0f);
		assertEquals(126.978f, (float) map.markers.get(0).getPosition().longitude, 0f);
		assertEquals(2, map.circles.size());
		// Circles come in list order, the pass area before the danger area.
		assertEquals(37.57f, (float) map.circles.get(0).getCenter().latitude, 0f);
		assertEquals(37.55f, (float) map.circles.get(1).getCenter().latitude, 0f);
		// The status bar starts with both coordinates at five decimals, followed by " / ".
		waitFor(() -> text(map1, R.id.txtStatusBar).startsWith("37.56650, 126.97800 / "));

		click(map1, R.id.imgCapture);
		// With no reporter running, capture only toasts need_start_service and uploads nothing.
		waitForToast(R.string.need_start_service);
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(map1, ReportLocationService.class);
		// Listing the reporter as running lets the second capture upload.
		shadowOf((ActivityManager) map1.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(running));
		click(map1, R.id.imgCapture);
		waitForToast(R.string.success_upload_position);
		assertEquals(1, BackendStub.positions.size());
		assertEquals(37.5665f, Float.parseFloat(BackendStub.positions.get(0).lat), 0f);
	}

	@Test
	public void withTheNetworkOffGpsFixesArriveAndCaptureUploadsWithoutAStartFix() throws Exception {
		storeLogin("child1", "01011110002", 2, 1);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Only the GPS provider is left to deliver fixes.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		Map1Activity map1 = launch(Map1Activity.class, new Intent());
		LocationReportTest.settle();
		Location gps = LocationReportTest.fix(37.4, 127.1);
		gps.setProvider(LocationManager.GPS_PROVIDER);
		// The GPS fix arrives after launch, not before it as in the first test.
		shadowOf(lm).simulateLocation(gps);
		shadowOf(Looper.getMainLooper()).idle();
		ChildSettingsTest.reporterRunning();
		click(map1, R.id.imgCapture);
		waitForToast(R.string.success_upload_position);
		assertEquals(37.4f, Float.parseFloat(BackendStub.positions.get(0).lat), 0f);
		// This upload carries an empty locaccu.
		assertEquals("", BackendStub.positions.get(0).locaccu);
	}
}
