package com.brilalor.cloveservnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class LocationReportTest extends AppHarness {

	/**
	 * Runs the main looper until no backend call is under way and nothing is left to run. The calls
	 * are looked at first: one that ends has posted its reply, so the looper is not idle after it.
	 */
	static void settle() throws InterruptedException {
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().endsWith("XMLRPCMethod"))
				&& shadowOf(Looper.getMainLooper()).isIdle());
	}

	static Location fix(double lat, double lon) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(30);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	/** The boot broadcast for the stored login; returns the service it started, or null. */
	static Intent boot() {
		Application app = RuntimeEnvironment.getApplication();
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		return shadowOf(app).getNextStartedService();
	}

	/** Boots a child whose reporting is on, gives a fix, and lets one report cycle run. */
	static ReportLocationService bootAndFix(double lat, double lon) throws Exception {
		storeLogin("child1", "01011110002", 2, 1);
		pref().edit().putInt("isStartService", 1).putInt("firstStart", 1).commit();
		Intent started = boot();
		assertEquals(ReportLocationService.class.getName(), started.getComponent().getClassName());
		ReportLocationService service = Robolectric.buildService(ReportLocationService.class, started).create().startCommand(0, 1).get();
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(fix(lat, lon));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		settle();
		return service;
	}

	@Test
	public void bootedChildServiceReportsFixToBackend() throws Exception {
		bootAndFix(37.5665, 126.978);
		assertEquals(1, BackendStub.positions.size());
		BackendStub.Position p = BackendStub.positions.get(0);
		assertEquals(2, p.userIdx);
		assertEquals(37.5665f, Float.parseFloat(p.lat), 0f);
		assertEquals(126.978f, Float.parseFloat(p.lon), 0f);
		assertTrue(pref().getLong("recordtime", 0) > 0);
		assertEquals(0, pref().getInt("firstStart", 1));
	}

	@Test
	public void outsideReportWindowNothingIsSent() throws Exception {
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		pref().edit().putInt("alarmTimeAreaType", 1).putInt("alarmTimeAreaStart", (hour + 1) % 24)
			.putInt("alarmTimeAreaEnd", (hour + 2) % 24).commit();
		bootAndFix(37.5665, 126.978);
		assertEquals(0, BackendStub.positions.size());
		assertEquals(37.5665f, pref().getFloat("lat", 0), 0f);
	}

	@Test
	public void bootStartsServiceOnlyForLoggedInChild() {
		assertNull(boot());
		storeLogin("parent", "01011110001", 1, 3);
		assertNull(boot());
	}
}
