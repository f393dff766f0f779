/*
 * Drives the parent settings screen end to end against BackendStub and checks that none of its
 * actions grant paid time or points. Each web-page button loads a page under the backend's mobile/
 * path. The extension purchase ends in a failure toast. The notification type choice survives
 * backing out of its dialog. Child reset reaches the backend, and logout clears the user index and
 * returns to login. The helpers open the screen a button starts, read the latest dialog's text,
 * and click inside the latest dialog. The final checks compare the account and call log with the
 * values set at the start.
 */
package com.brilalor.cloveservnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class ParentSettingsTest extends AppHarness {

	/** Clicks a button of from and launches the screen it starts. */
	static Activity open(Activity from, int button) throws Exception {
		click(from, button);
		// The class comes from the started intent's component, so an intent without one fails
		// here.
		Intent next = waitForStarted(from);
		// asSubclass rejects a class that is not an Activity before launch is reached.
		return launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
	}

	static String dialogText() {
		TextView t = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtContent);
		// Gives null while the latest dialog has no txtContent view, so a waitFor on it keeps
		// polling until the result dialog appears.
		return t == null ? null : t.getText().toString();
	}

	static void dialogClick(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		// Idling the main looper runs whatever the click posted, so the caller sees the dialog's
		// effect at once.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void parentSettingsOpenPagesStoreChoicesAndStayUnpaid() throws Exception {
		storeLogin("parent", "01011110001", 1, 3);
		BackendStub.accounts.get(1).free = 1000000000L;		// ended in 2001
		BackendStub.accounts.get(1).points = 1500;
		Setting2Activity s = launch(Setting2Activity.class, null);
		// The backend reports the end as "free#" plus these seconds. Waiting for the string in the
		// preferences ensures the lapsed end has been taken in before any button is pressed.
		waitFor(() -> "1000000000".equals(pref().getString("free", null)));

		for (int b : new int[] { R.id.btnNotice, R.id.btnHelp, R.id.btnChildSetting, R.id.btnServiceQuestion }) {
			String url = shadowOf((WebView) open(s, b).findViewById(R.id.webView)).getLastLoadedUrl();
			assertTrue(url, url.startsWith(BackendStub.getBaseUrl() + "mobile/"));
		}
		assertEquals(View.VISIBLE, s.findViewById(R.id.btnDepositInformation).getVisibility());	// Korean locale
		assertEquals(DepositInformationActivity.class, open(s, R.id.btnDepositInformation).getClass());

		// Confirming the first extension option is expected to end in the buy_failed toast. No
		// ansim.insertUserItem call should happen, since it would set free to 30 days past now.
		Activity ext = open(s, R.id.btnExtendUserService);
		click(ext, R.id.btnExtension1);
		dialogClick(R.id.btnConfirm);
		assertEquals(s.getString(R.string.buy_failed), ShadowToast.getTextOfLatestToast());

		click(s, R.id.btnNotificationTypeSetting);
		dialogClick(R.id.radioNotificationTypeSound);
		dialogClick(R.id.btnConfirm);
		// The stored type moves from the default 1 to 2 only after the sound option is chosen and
		// confirmed.
		assertEquals(2, pref().getInt("notificationType", 1));
		click(s, R.id.btnNotificationTypeSetting);		// backing out keeps it
		ShadowDialog.getLatestDialog().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, pref().getInt("notificationType", 1));

		click(s, R.id.btnChildInit);
		String done = s.getString(R.string.child_init_succeed);
		waitFor(() -> done.equals(dialogText()));
		// BackendStub logs each call as the method name, a space and the parameters joined by
		// commas, so this entry means a single parameter, 1.
		assertTrue(BackendStub.calls.contains("ansim.updateChildInit 1"));

		ItemShopActivity shop = launch(ItemShopActivity.class, null);
		// The balance comes from ansim.getUserPoint, which returns the 1500 points set above as a
		// string.
		waitFor(() -> text(shop, R.id.txtBalancePoint).contains("1500"));
		click(shop, R.id.btnBuyCoin5000);
		// The coin purchase is only started; the point check at the end shows it added nothing.
		shadowOf(Looper.getMainLooper()).idle();

		click(s, R.id.btnLogout);
		dialogClick(R.id.btnConfirm);
		// Logout writes 0 as the user index, not the -1 an absent key would give.
		assertEquals(0, pref().getInt("useridx", -1));
		assertEquals(LoginActivity.class.getName(), waitForStarted(s).getComponent().getClassName());

		assertEquals("1000000000", pref().getString("free", null));
		assertEquals(1500, BackendStub.accounts.get(1).points);
		// The substring covers both ansim.insertUserItem and ansim.insertUserCoin, the calls that
		// would add paid days or points.
		assertFalse(BackendStub.calls.toString().contains("insertUser"));
	}
}
