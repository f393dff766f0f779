/*
 * Checks the start screens. Without a stored login, the splash screen waits two seconds and then
 * opens login. The login screen rejects an empty id with a toast, and a stored child login goes
 * from splash to the child home. The first service started by the splash and login screens must
 * carry an immutable PendingIntent.
 */
package com.brilalor.cloveservnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppHarness {

	@Test
	public void splashWithoutLoginOpensLoginAfterTwoSeconds() {
		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		// the C2DM request hands the registration service no intent it could fill in
		PendingIntent app = shadowOf(logo).getNextStartedService().getParcelableExtra("app");
		assertTrue(shadowOf(app).isImmutable());
		// Nothing has started before the clock moves, so the two-second delay is what opens login.
		assertEquals(null, shadowOf(logo).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(LoginActivity.class.getName(), shadowOf(logo).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void loginWithEmptyIdToastsInputId() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		PendingIntent app = shadowOf(login).getNextStartedService().getParcelableExtra("app");
		assertTrue(shadowOf(app).isImmutable());
		((EditText) login.findViewById(R.id.editId)).setText("");
		login.findViewById(R.id.btnLogin).performClick();
		assertEquals(login.getString(R.string.input_id), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void storedChildLoginOpensChildHome() throws Exception {
		storeLogin("child1", "01011110002", 2, 1);
		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		Intent next = waitForStarted(logo);
		assertEquals(Home1Activity.class.getName(), next.getComponent().getClassName());
	}
}
