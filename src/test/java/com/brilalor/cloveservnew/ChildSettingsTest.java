/*
 * Exercises the child settings screens: navigation from Setting1Activity, reset and logout, alert
 * channels, report interval, location-sharing consents and the manual report time window. Each
 * result is checked both in the BackendStub account and in stored preferences. Small helpers
 * launch a fresh settings screen, click and read the next started intent, confirm the top dialog
 * and wait for it to close, and make the activity manager list ReportLocationService as running.
 * The logout check needs an alarm that Home1Activity.childServiceStart schedules while the
 * reporter is listed as running.
 */
package com.brilalor.cloveservnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.brilalor.cloveservnew.dialog.ChangeAlarmTimeAreaDlg;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class ChildSettingsTest extends AppHarness {

	static Setting1Activity settings() {
		// Each call launches a new instance with a null intent, so every navigation check starts
		// from a fresh screen.
		return launch(Setting1Activity.class, null);
	}

	static String started(Setting1Activity s, int button) throws InterruptedException {
		click(s, button);
		Intent next = waitForStarted(s);
		// Intents that carry no component, such as the market link, are identified by their data
		// string instead.
		return next.getComponent() != null ? next.getComponent().getClassName() : next.getDataString();
	}

	static void confirmLatest() throws InterruptedException {
		Dialog dlg = ShadowDialog.getLatestDialog();
		dlg.findViewById(R.id.btnConfirm).performClick();
		// Waiting until the dialog closes lets the caller see the confirm handler's effects before
		// going on.
		waitFor(() -> !dlg.isShowing());
	}

	/** The OS lists the reporter as running, as after Home1Activity started it. */
	static void reporterRunning() {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(RuntimeEnvironment.getApplication(), ReportLocationService.class);
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		// setServices replaces the whole running list, so afterwards only the reporter is listed.
		shadowOf(am).setServices(Collections.singletonList(info));
	}

	@Test
	public void childSettingsOpenTheirScreensResetKeepsLoginAndLogoutEndsIt() throws Exception {
		storeLogin("child1", "01011110002", 2, 1);
		assertEquals(HelpActivity.class.getName(), started(settings(), R.id.btnHelp));
		assertEquals(AlarmSettingActivity.class.getName(), started(settings(), R.id.btnAlarm));
		assertEquals(AlarmTimeSettingActivity.class.getName(), started(settings(), R.id.btnAlarmTime));
		assertEquals(SendLocAgreeActivity.class.getName(), started(settings(), R.id.btnSendLocAgree));
		assertEquals("market://details?id=com.brilalor.cloveservnew", started(settings(), R.id.btnGoMarket));

		Setting1Activity s = settings();
		click(s, R.id.btnResetCSarang);
		confirmLatest();
		Intent next = waitForStarted(s);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// Reset clears useridx to 0 but keeps enough login data for the login screen to sign in
		// again, after which useridx is back to 2.
		assertEquals(0, pref().getInt("useridx", 0));
		// the kept login signs in again from the login screen
		LoginActivity login = launch(LoginActivity.class, next);
		assertEquals(Home1Activity.class.getName(), waitForStarted(login).getComponent().getClassName());
		assertEquals(2, pref().getInt("useridx", 0));

		pref().edit().putInt("isStartService", 1).commit();
		reporterRunning();
		// isStartService 1 together with a running reporter makes childServiceStart schedule the
		// single alarm that the logout part counts.
		launch(Home1Activity.class, null).childServiceStart();
		LocationReportTest.settle();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
		s = settings();
		// backing out of the logout keeps the child's scheduled start
		click(s, R.id.btnLogout);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
		LocationReportTest.settle();
		assertEquals(1, alarms.getScheduledAlarms().size());
		click(s, R.id.btnLogout);
		confirmLatest();
		// A confirmed logout cancels that alarm, opens the login screen, stops the reporter, and
		// zeroes useridx and isStartService.
		assertEquals(0, alarms.getScheduledAlarms().size());
		assertEquals(LoginActivity.class.getName(), waitForStarted(s).getComponent().getClassName());
		assertEquals(ReportLocationService.class.getName(), shadowOf(s).getNextStoppedService().getComponent().getClassName());
		assertEquals(0, pref().getInt("useridx", 0));
		assertEquals(0, pref().getInt("isStartService", 0));
	}

	static boolean checked(Activity a, int id) {
		// Reads the resource the ImageView's drawable was created from; only checkbox_checked
		// counts as checked.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId() == R.drawable.checkbox_checked;
	}

	@Test
	public void alertChannelsIntervalAndConsentsReachTheBackend() throws Exception {
		storeLogin("child1", "01011110002", 2, 1);
		AlarmSettingActivity alarm = launch(AlarmSettingActivity.class, null);
		// Both channels start checked as loaded from the backend, so the test waits for that load
		// before toggling.
		waitFor(() -> checked(alarm, R.id.imgCLoveTalk) && checked(alarm, R.id.imgText));
		click(alarm, R.id.imgCLoveTalk);
		waitFor(() -> !checked(alarm, R.id.imgCLoveTalk));
		// The label txtText toggles the text channel just as its image does.
		click(alarm, R.id.txtText);
		waitFor(() -> !checked(alarm, R.id.imgText));
		// Both channel flags reach the backend as 0 once unchecked.
		assertEquals(0, BackendStub.account(2).alertClove);
		assertEquals(0, BackendStub.account(2).alertSms);
		assertFalse(checked(alarm, R.id.imgCLoveTalk));

		AlarmTimeSettingActivity time = launch(AlarmTimeSettingActivity.class, null);
		((LinearLayout) time.findViewById(R.id.layoutData)).getChildAt(2).performClick();
		waitFor(() -> BackendStub.account(2).alarmtime == 120);
		assertEquals(120, pref().getInt("alarmtime", 0));

		// The test switches to child2, account 3, whose consents start off.
		storeLogin("child2", "01011110003", 3, 2);
		SendLocAgreeActivity agree = launch(SendLocAgreeActivity.class, null);
		LinearLayout rows = (LinearLayout) agree.findViewById(R.id.layoutData);
		// The first row sets issendloc and the second sets issendlocdir, each saved before the
		// next click.
		rows.getChildAt(0).findViewById(R.id.chkSelect).performClick();
		waitFor(() -> pref().getInt("issendloc", 0) == 1);
		rows.getChildAt(1).findViewById(R.id.chkSelect).performClick();
		waitFor(() -> pref().getInt("issendlocdir", 0) == 1);
		assertEquals(1, BackendStub.account(3).issendloc);
		assertEquals(1, BackendStub.account(3).issendlocdir);
		// as Home1Activity's consent does, the reporter may start at once
		assertEquals(1, pref().getInt("isStartService", 0));
		assertEquals(1, pref().getInt("firstStart", 0));
	}

	static void tryWindow(Dialog dlg, String start, String end) {
		((EditText) dlg.findViewById(R.id.editAlarmTimeAreaStart)).setText(start);
		((EditText) dlg.findViewById(R.id.editAlarmTimeAreaEnd)).setText(end);
		// Fills the start and end hours as text and presses confirm; validation happens in the
		// dialog.
		dlg.findViewById(R.id.btnConfirm).performClick();
	}

	@Test
	public void reportWindowRefusesEmptyEqualOrReversedAndStoresAValidOne() throws Exception {
		storeLogin("child1", "01011110002", 2, 1);
		Setting1Activity s = settings();
		click(s, R.id.btnAlarmTimeArea);
		// closing it with a touch outside changes nothing
		ShadowDialog.getLatestDialog().cancel();
		LocationReportTest.settle();
		// Neither the backend nor firstStart is touched by a cancelled dialog.
		assertEquals(0, calls("ansim.updateAlarmTimeArea"));
		assertEquals(0, pref().getInt("firstStart", 0));
		click(s, R.id.btnAlarmTimeArea);
		ChangeAlarmTimeAreaDlg dlg = (ChangeAlarmTimeAreaDlg) ShadowDialog.getLatestDialog();
		// Choosing the manual type enables the start and end fields that the next tries fill.
		dlg.radioGroup.check(R.id.radioAlarmTimeAreaTypeManual);
		String bad = s.getString(R.string.confirm_alarmtimearea);
		// An empty start hour is refused with the confirm_alarmtimearea toast.
		tryWindow(dlg, "", "18");
		assertEquals(bad, ShadowToast.getTextOfLatestToast());
		// The toast is reset so the next check cannot pass on the earlier toast.
		ShadowToast.reset();
		tryWindow(dlg, "10", "10");
		assertEquals(bad, ShadowToast.getTextOfLatestToast());
		// A start after the end, e.g. 22 to 6 across midnight, gets its own message, and the
		// dialog stays open after all three refusals.
		tryWindow(dlg, "22", "6");
		assertEquals(s.getString(R.string.confirm_alarmtimearea_bigger_than_end), ShadowToast.getTextOfLatestToast());
		assertTrue(dlg.isShowing());

		// 9 to 18 is accepted and stored with alarmTimeAreaType 1, the manual type.
		tryWindow(dlg, "9", "18");
		waitFor(() -> BackendStub.account(2).alarmTimeAreaStart == 9);
		assertEquals(18, BackendStub.account(2).alarmTimeAreaEnd);
		assertEquals(1, BackendStub.account(2).alarmTimeAreaType);
		assertEquals(1, pref().getInt("alarmTimeAreaType", 0));
		assertEquals(9, pref().getInt("alarmTimeAreaStart", 0));
		assertEquals(18, pref().getInt("alarmTimeAreaEnd", 0));
	}
}
