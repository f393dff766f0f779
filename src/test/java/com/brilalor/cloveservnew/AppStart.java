/*
 * Runs the whole app as a console session. It starts BackendStub only when no cloveserv.server
 * property is given, launches LogoActivity, and then for up to 300 steps advances the main looper
 * by 100 ms. Each time the current screen starts an activity, that activity is built and its
 * visible texts are printed. When the login property is set, every LoginActivity reached gets the
 * id, the password (1234 by default) and the phone number typed in, and its login button pressed.
 */
package com.brilalor.cloveservnew;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendStub;

/**
 * Starts the app as its host would (see README): the backend stand-in unless -Dcloveserv.server
 * names a running one, then LogoActivity; types -Dlogin/-Dpassword/-Dhp into the login screen,
 * and prints each screen that opens with its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void run() throws Exception {
		if (System.getProperty("cloveserv.server") == null) {
			String url = BackendStub.start();
			System.setProperty("cloveserv.server", url);
			System.setProperty("cloveserv.geocode", url);
		}
		System.out.println("backend: " + System.getProperty("cloveserv.server"));
		// AppHarness is abstract, so an empty anonymous subclass is used to reach locationOn
		// without the @Before setup.
		new AppHarness() {}.locationOn();
		Activity screen = Robolectric.buildActivity(LogoActivity.class).setup().get();
		show(screen);
		for (int step = 0; step < 300; step++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent next = shadowOf(screen).getNextStartedActivity();
			// Intents without a component, and steps where nothing was started, leave the loop
			// polling the same screen.
			if (next == null || next.getComponent() == null) {
				Thread.sleep(20);
				continue;
			}
			// Only the newest screen is followed. The previous one is neither finished nor polled
			// again.
			screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			show(screen);
			if (screen instanceof LoginActivity && System.getProperty("login") != null) {
				((EditText) screen.findViewById(R.id.editId)).setText(System.getProperty("login"));
				((EditText) screen.findViewById(R.id.editPasswd)).setText(System.getProperty("password", "1234"));
				((EditText) screen.findViewById(R.id.editHp)).setText(System.getProperty("hp", ""));
				screen.findViewById(R.id.btnLogin).performClick();
			}
		}
	}

	static void show(Activity screen) {
		StringBuilder texts = new StringBuilder();
		collect(screen.getWindow().getDecorView(), texts);
		System.out.println("== " + screen.getClass().getSimpleName() + ":" + texts);
	}

	static void collect(View v, StringBuilder texts) {
		// A view that is not visible cuts off its whole subtree, so text inside a hidden container
		// is never printed.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			texts.append(" [").append(((TextView) v).getText()).append("]");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), texts);
	}
}
