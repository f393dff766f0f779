/*
 * Tests BellActivity, the emergency screen. For a child it opens an SMS to the parent as soon as
 * it starts and logs an alert, and a long press on the parent button opens the dialer. For a
 * parent the parent button is hidden and the police button dials 112. longPress fakes a held
 * finger by advancing the main looper past the platform long-press timeout.
 */
package com.brilalor.cloveservnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class EmergencyTest extends AppHarness {

	/** A finger held on the view past the long-press timeout, then lifted. */
	static void longPress(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// Waiting 100 ms beyond the long-press timeout makes the view fire its long-click before
		// the finger is lifted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		// The up event reuses the original down time, so both events belong to one gesture.
		v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void childTextsParentAndLongPressDials() throws Exception {
		storeLogin("child1", "01011110002", 2, 1);
		BellActivity bell = launch(BellActivity.class, new Intent());
		// The SMS intent is started on launch without any click.
		Intent sms = waitForStarted(bell);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("sms:01011110001", sms.getDataString());
		assertEquals(bell.getString(R.string.sms_comment), sms.getStringExtra("sms_body"));
		LocationReportTest.settle();
		// The alert log call is recorded as the user index and the parent phone, here 2 and
		// 01011110001.
		assertTrue(BackendStub.calls.contains("ansim.insertLogAlert 2,01011110001"));
		longPress(bell.findViewById(R.id.btnTelParent));
		Intent dial = shadowOf(bell).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:01011110001", dial.getDataString());
		// the long press dials only: no text is opened and one more alert is logged
		assertNull(shadowOf(bell).getNextStartedActivity());
		LocationReportTest.settle();
		// Two insertLogAlert calls in all: one from launch and one from the long press.
		assertEquals(2, calls("ansim.insertLogAlert"));
	}

	@Test
	public void parentLongPressDialsEmergencyNumber() throws Exception {
		storeLogin("parent", "01011110001", 1, 3);
		BellActivity bell = launch(BellActivity.class, new Intent());
		// A parent has no parent to call, so that button is gone.
		assertEquals(View.GONE, bell.findViewById(R.id.btnTelParent).getVisibility());
		longPress(bell.findViewById(R.id.btnTelPolice));
		Intent dial = shadowOf(bell).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:112", dial.getDataString());
	}
}
