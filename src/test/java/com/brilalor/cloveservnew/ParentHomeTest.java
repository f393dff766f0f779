/*
 * Checks the parent home screen, Home2Activity. Once the stored free flag reads 0, the share
 * button sends an ACTION_SEND with the invite text, and requesting a child's location first asks
 * to confirm a Google billing purchase. Confirming that prompt leads to no item or location
 * request in the backend.
 */
package com.brilalor.cloveservnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.brilalor.cloveservnew.dialog.ConfirmDlg2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class ParentHomeTest extends AppHarness {

	@Test
	public void parentHomeSharesAndStopsLocationRequestAtPurchase() throws Exception {
		storeLogin("parent", "01011110001", 1, 3);
		Home2Activity home = launch(Home2Activity.class, null);
		// The free flag is stored after a backend reply, so the test waits for it before pressing
		// anything.
		waitFor(() -> "0".equals(pref().getString("free", null)));

		click(home, R.id.btnKakaotalk);
		Intent share = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text contains the kakao_msg_1 string.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(home.getString(R.string.kakao_msg_1)));

		click(home, R.id.btnRequestChildLocation);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ConfirmDlg2);
		assertEquals(home.getString(R.string.confirm_google_billing), ParentSettingsTest.dialogText());
		ParentSettingsTest.dialogClick(R.id.btnConfirm);
		// billing set up failed (nothing binds it), so the purchase goes nowhere
		assertEquals("0", pref().getString("free", null));
		// No backend call containing insertUserItem or requestLocation is recorded.
		assertFalse(BackendStub.calls.toString().contains("insertUserItem"));
		assertFalse(BackendStub.calls.toString().contains("requestLocation"));
	}
}
