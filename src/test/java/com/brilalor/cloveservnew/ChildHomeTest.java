/*
 * Drives the child home screen, Home1Activity, under Robolectric against the in-process
 * BackendStub. Each test seeds a stored login and preferences, launches the screen, answers its
 * dialogs or presses its buttons, and then uses waitFor until the backend records or preferences
 * show the outcome. The tests cover the first-login consent questions and the start of the
 * reporter service, the reminders for location settings and missing consents, hiding the notice
 * popup for a day, and the update prompt when a newer app version was reported elsewhere. gpsHint
 * and text are local helpers for finding and reading dialogs.
 */
package com.brilalor.cloveservnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;

import com.brilalor.cloveservnew.dialog.AlertDlg;
import com.brilalor.cloveservnew.dialog.ConfirmDlg1;
import com.brilalor.cloveservnew.dialog.ConfirmDlg2;
import com.brilalor.cloveservnew.dialog.NoticeDlg;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class ChildHomeTest extends AppHarness {

	@Test
	public void firstLoginAsksBothConsentsAndSendsThem() throws Exception {
		// The third argument matches the BackendStub account index that this test checks later,
		// account 3.
		storeLogin("child2", "01011110003", 3, 2);
		// With firstLoginFlag 1 and both consent flags at 0, the screen asks both consent
		// questions; the test later expects firstLoginFlag to be back at 0.
		pref().edit().putInt("firstLoginFlag", 1).putInt("issendloc", 0).putInt("issendlocdir", 0).putString("parentname", "김아빠").commit();
		Home1Activity home = launch(Home1Activity.class, new Intent());
		// The reporter service is started on launch before any consent is given, so it is the
		// first started service taken here.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(ReportLocationService.class.getName(), service.getComponent().getClassName());
		assertEquals(View.VISIBLE, home.findViewById(R.id.layoutGoAgreeSendLocation).getVisibility());
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// The two consent questions are stacked as two ConfirmDlg2 instances; index 1 is the later
		// one, shown on top.
		assertTrue(shown.get(0) instanceof ConfirmDlg2 && shown.get(1) instanceof ConfirmDlg2);
		// the later question (start sending) lies on top: yes, then no to the gps hint it brings, then yes below
		shown.get(1).findViewById(R.id.btnConfirm).performClick();
		// the seeded popup may come up at any time, so the hint is looked for among all shown
		waitFor(() -> gpsHint() != null);
		// Only the hint's cancel path is exercised here, so the test stays on the home screen to
		// answer the remaining dialog.
		gpsHint().findViewById(R.id.btnCancel).performClick();
		shown.get(0).findViewById(R.id.btnConfirm).performClick();
		// Confirming the lower dialog gives the second consent; both flags reach account 3
		// asynchronously, so the test polls instead of asserting at once.
		waitFor(() -> BackendStub.accounts.get(3).issendloc == 1 && BackendStub.accounts.get(3).issendlocdir == 1);
		waitFor(() -> home.findViewById(R.id.layoutGoAgreeSendLocation).getVisibility() == View.GONE);
		// isStartService 1 records that reporting was switched on by the consents.
		assertEquals(1, pref().getInt("isStartService", 0));
		assertEquals(0, pref().getInt("firstLoginFlag", 1));
	}

	@Test
	public void remindersFollowLocationSettingAndConsents() throws Exception {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// With the network provider off, the location-service reminder shows even though both
		// consents are stored.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		storeLogin("child1", "01011110002", 2, 1);
		pref().edit().putInt("issendloc", 1).putInt("issendlocdir", 1).commit();
		Home1Activity home = launch(Home1Activity.class, new Intent());
		assertEquals(View.VISIBLE, home.findViewById(R.id.layoutGoLocationService).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.layoutGoAgreeSendLocation).getVisibility());
		click(home, R.id.btnGoLocationService);
		// The reminder button opens the system location-source settings.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
		// one consent missing: the reminder leads to the consent screen
		pref().edit().putInt("issendlocdir", 0).commit();
		// The screen is launched again so that it reads the changed consent preference.
		home = launch(Home1Activity.class, new Intent());
		assertEquals(View.VISIBLE, home.findViewById(R.id.layoutGoAgreeSendLocation).getVisibility());
		click(home, R.id.btnGoAgreeSendLocation);
		assertEquals(SendLocAgreeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void popupNotAgainTodayKeepsItAwayThatDay() throws Exception {
		storeLogin("child1", "01011110002", 2, 1);
		launch(Home1Activity.class, new Intent());
		// The notice comes from BackendStub.popups and arrives after a backend call, so the test
		// waits for it.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof NoticeDlg);
		NoticeDlg notice = (NoticeDlg) ShadowDialog.getLatestDialog();
		assertEquals(BackendStub.popups.get(0).content, text(notice, R.id.txtContent));
		((CheckBox) notice.findViewById(R.id.chkSelect)).setChecked(true);
		notice.findViewById(R.id.btnClose).performClick();
		LocationReportTest.settle();
		// The choice is stored under viewPopup-1- followed by today's yyyyMMdd date, with 0
		// meaning hidden; the default of 1 makes a missing key fail the check.
		assertEquals(0, pref().getInt("viewPopup-1-" + new SimpleDateFormat("yyyyMMdd").format(new Date()), 1));
		ShadowDialog.reset();
		launch(Home1Activity.class, new Intent());
		LocationReportTest.settle();
		// The second launch still asks the backend (two calls in all); only the stored day flag
		// keeps the dialog from showing.
		assertEquals(2, calls("ansim.getPopupNotice"));
		assertFalse(ShadowDialog.getLatestDialog() instanceof NoticeDlg);
	}

	@Test
	public void newerVersionElsewhereStopsSettingsWithUpdatePrompt() throws Exception {
		storeLogin("child1", "01011110002", 2, 1);
		// Another account reported version 99; the child then reports its own version 1, while the
		// stored currentAppVersionCode takes the newer 99.
		BackendStub.reportedVersions.put(1, 99);
		Home1Activity home = launch(Home1Activity.class, new Intent());
		waitFor(() -> BackendStub.reportedVersions.containsKey(2));
		assertEquals(1, (int) BackendStub.reportedVersions.get(2));
		assertEquals(99, pref().getInt("currentAppVersionCode", 0));
		// Clearing the dialog list makes the next getLatestDialog the one opened by the settings
		// tab.
		ShadowDialog.reset();
		click(home, R.id.btnTab5);
		// With a newer version known, the settings tab opens an AlertDlg asking for the update
		// instead of going on.
		assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDlg);
		assertEquals(home.getString(R.string.confirm_current_app_version), text(ShadowDialog.getLatestDialog(), R.id.txtContent));
		ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
		LocationReportTest.settle();
		// Confirming the prompt starts an ACTION_VIEW intent.
		assertEquals(Intent.ACTION_VIEW, shadowOf(home).getNextStartedActivity().getAction());
	}

	/**
	 * Compares the exact class, so a subclass of ConfirmDlg1 does not count; returns null until
	 * the hint is shown, which waitFor polls on.
	 */
	static Dialog gpsHint() {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.getClass() == ConfirmDlg1.class)
				return d;
		return null;
	}

	/**
	 * The view must be a TextView, or the cast throws.
	 */
	static String text(Dialog d, int id) {
		return ((android.widget.TextView) d.findViewById(id)).getText().toString();
	}
}
