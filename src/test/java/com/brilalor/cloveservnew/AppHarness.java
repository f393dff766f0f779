/*
 * Base class for the Robolectric tests. Before each test it starts BackendStub, points the app's
 * server and geocode properties at its url, and turns on network and GPS location. The static
 * helpers store a login in the app's shared preferences, pump the main looper until a condition
 * holds, count the calls BackendStub recorded, and drive activities: launch, read text, click, and
 * wait for started intents and toasts.
 */
package com.brilalor.cloveservnew;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import backend.BackendStub;

/** What the tests share: the backend stand-in, a stored login, and waiting for its replies. */
public abstract class AppHarness {

	@Before
	public void startBackend() throws Exception {
		String url = BackendStub.start();
		// Both properties get the same url, so geocoding requests also reach BackendStub.
		System.setProperty("cloveserv.server", url);
		System.setProperty("cloveserv.geocode", url);
		locationOn();
	}

	/** The phone's location setting is on. */
	void locationOn() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	static SharedPreferences pref() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.brilalor.cloveservnew", Context.MODE_PRIVATE);
	}

	/** Stores a login as LoginActivity leaves it. */
	static void storeLogin(String id, String hp, int idx, int type) {
		// commit writes synchronously, so the login is stored before the activity under test reads
		// it. The password is always 1234.
		pref().edit().putString("id", id).putString("password", "1234").putString("hp", hp)
			.putInt("useridx", idx).putInt("usertype", type).commit();
	}

	/** Runs the main looper until cond holds; the backend answers on other threads. */
	static void waitFor(java.util.function.BooleanSupplier cond) throws InterruptedException {
		// Allows 500 rounds with a 20 ms sleep, roughly ten seconds, before failing. Each round's
		// idle runs the tasks posted to the main looper, so callbacks from backend threads get
		// delivered.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/** How many times the backend stand-in was called with method. */
	static int calls(String method) {
		int n = 0;
		// Matching the method name plus a space keeps one name from counting another that it
		// prefixes, so calls("Area") does not count "AreaAlert ...".
		for (String c : BackendStub.calls)
			if (c.startsWith(method + " "))
				n++;
		return n;
	}

	static Intent waitForStarted(Activity from) throws InterruptedException {
		// peek leaves the intent queued and get then removes it, so a later call waits for a newer
		// start.
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		return shadowOf(from).getNextStartedActivity();
	}

	static void waitForToast(int resId) throws InterruptedException {
		String text = RuntimeEnvironment.getApplication().getString(resId);
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent);
		return c.setup().get();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void click(Activity a, int id) {
		View v = a.findViewById(id);
		v.performClick();
	}
}
