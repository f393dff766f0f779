/*
 * Runs the parent's map screen against BackendStub, logging in through the login screen in each
 * test. Tests put positions, pass areas and danger areas straight into BackendStub's lists. They
 * then read the map fragment's markers, circles and polylines to check the current position, the
 * area flags, today's route with and without low-accuracy fixes, purchase prompts, area editing
 * and deletion, switching child, and the report-interval setting. The dialog helper waits for a
 * dialog instance other than the one passed in, so each step hands over the dialog it has just
 * left behind.
 */
package com.brilalor.cloveservnew;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brilalor.cloveservnew.dialog.*;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class PositionMapTest extends AppHarness {

	static long now() {
		// Seconds are the unit of BackendStub's regdate fields and of its three-day and one-day
		// windows.
		return System.currentTimeMillis() / 1000;
	}

	/** Logs the parent in through the login screen and opens the map screen it starts. */
	static PositionMapActivity openMap() throws Exception {
		// BackendStub answers ansim.restartChildService with 0 only when a non-withdrawn child of
		// the parent has loggedIn set, and with 2 otherwise.
		BackendStub.account(2).loggedIn = true;	// a child phone has logged in once
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.editId)).setText("parent");
		((EditText) login.findViewById(R.id.editPasswd)).setText("1234");
		((EditText) login.findViewById(R.id.editHp)).setText("01011110001");
		// ansim.login matches id, password and the digits of the phone, so all three fields must
		// equal those of a seeded account.
		login.findViewById(R.id.btnLogin).performClick();
		return launch(PositionMapActivity.class, waitForStarted(login));
	}

	static GoogleMap map(PositionMapActivity a) {
		return ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.bmapView)).getMap();
	}

	static void area(java.util.List<BackendStub.Area> list, int child, String name, String lat, String lon) {
		BackendStub.Area x = new BackendStub.Area();
		// Ids here count up from 1 by list size, separate from BackendStub's own counter, which
		// starts at 1000. The radius is fixed at 300.
		x.id = list.size() + 1; x.childIdx = child; x.name = name; x.range = 300; x.address = name + " 주소"; x.lat = lat; x.lon = lon;
		list.add(x);
	}

	/** The next dialog of type T the screen shows (a new one, not the one before). */
	static <T extends Dialog> T dialog(Class<T> type, Dialog before) throws Exception {
		// Compares by identity: with before null, any shown dialog of the type matches; otherwise
		// the same instance shown again is not taken as new.
		waitFor(() -> ShadowDialog.getLatestDialog() != before && type.isInstance(ShadowDialog.getLatestDialog()));
		return type.cast(ShadowDialog.getLatestDialog());
	}

	static void at(Marker m, double lat, double lon) {
		// A tolerance of 1e-5 degrees matches the five decimals of the geocode reply.
		assertEquals(lat, m.getPosition().latitude, 1e-5);
		assertEquals(lon, m.getPosition().longitude, 1e-5);
	}

	static Marker flag(GoogleMap m, String snippet) {
		for (Marker x : m.markers)
			if (snippet.equals(x.getSnippet()))
				return x;
		// Null when no marker has the snippet, which the delete test uses to see a flag gone.
		return null;
	}

	@Test
	public void firstChildPositionAddressAccuracyAndAreasShowOnMap() throws Exception {
		// Sixty seconds old is well inside the three-day window of
		// ansim.getChildLastLocationByIdx, so the first child has a current position.
		BackendStub.addPosition(2, "37.5", "127.0", "30", now() - 60);
		area(BackendStub.passAreas, 2, "학교", "37.51", "127.01");
		area(BackendStub.dangerAreas, 2, "공사장", "37.49", "126.99");
		PositionMapActivity a = openMap();
		// The geocode reply formats coordinates with five decimals, so 37.5, 127.0 shows as
		// "37.50000, 127.00000". Two circles mean both seeded areas are drawn.
		waitFor(() -> map(a).circles.size() == 2 && text(a, R.id.txtStatus).contains("37.50000, 127.00000"));
		assertTrue(text(a, R.id.txtStatus).contains(a.getString(R.string.sent_time)));
		assertTrue(text(a, R.id.txtStatus).contains(a.getString(R.string.accuracy) + " : " + a.getString(R.string.good)));
		assertEquals(a.getString(R.string.selected_child) + "김첫째", text(a, R.id.txtCurrentChild));
		GoogleMap m = map(a);
		// The child's position marker is expected first, ahead of the two area flags.
		at(m.markers.get(0), 37.5, 127.0);
		at(flag(m, "passarea"), 37.51, 127.01);
		at(flag(m, "dangerarea"), 37.49, 126.99);
		// the side menu opens and closes
		click(a, R.id.btnCtrlRightMenu);
		assertEquals(View.VISIBLE, a.findViewById(R.id.layoutRightMenu).getVisibility());
		click(a, R.id.btnCtrlRightMenu);
		assertEquals(View.GONE, a.findViewById(R.id.layoutRightMenu).getVisibility());
		// now-location fetches the newer position
		BackendStub.addPosition(2, "37.6", "127.1", "30", now());
		click(a, R.id.btnNowLoc);
		// Both positions fall inside the window and the later regdate wins, so the first marker
		// moves to 37.6 while the total stays three.
		waitFor(() -> map(a).markers.size() == 3 && Math.abs(map(a).markers.get(0).getPosition().latitude - 37.6) < 1e-5);
	}

	RouteFunctionDlg route(PositionMapActivity a) throws Exception {
		// The dialog showing before the click is kept so the helper waits for a fresh route
		// dialog.
		Dialog before = ShadowDialog.getLatestDialog();
		click(a, R.id.btnMoveRoute);
		return dialog(RouteFunctionDlg.class, before);
	}

	@Test
	public void todayRouteByAccuracyEarlierDayIsForPremium() throws Exception {
		BackendStub.addPosition(2, "37.50", "127.00", "20", now() - 30);
		// An accuracy of 900 is not below 500, so ansim.getPosListNew leaves this fix out while
		// the LowAccu variant keeps it.
		BackendStub.addPosition(2, "37.52", "127.02", "900", now() - 20);
		BackendStub.addPosition(2, "37.54", "127.04", "40", now() - 10);
		PositionMapActivity a = openMap();
		waitFor(() -> !map(a).markers.isEmpty());
		route(a).findViewById(R.id.btnTodayRoute).performClick();
		waitFor(() -> map(a).polylines.size() == 1);
		assertEquals(3, map(a).polylines.get(0).getPoints().size());	// two good fixes, then the last again
		RouteFunctionDlg dlg = route(a);
		((RadioButton) dlg.findViewById(R.id.radioLowAccuracy)).setChecked(true);
		dlg.findViewById(R.id.btnTodayRoute).performClick();
		// With all three fixes plus the repeated last one, the line has 4 points.
		waitFor(() -> map(a).polylines.size() == 1 && map(a).polylines.get(0).getPoints().size() == 4);
		assertTrue(calls("ansim.getPosListNewLowAccu") > 0);
		route(a).findViewById(R.id.btnYesterdayRoute).performClick();
		waitForToast(R.string.for_premium_user);
		// The premium refusal leaves today's line in place.
		assertEquals(1, map(a).polylines.size());
	}

	@Test
	public void requestLocationAndLongPressAreaStopAtPurchasePrompt() throws Exception {
		BackendStub.addPosition(2, "37.5", "127.0", "30", now() - 60);
		PositionMapActivity a = openMap();
		// Once the long-click listener is set, the map is ready to take a long press.
		waitFor(() -> map(a).onMapLongClickListener != null);
		String billing = a.getString(R.string.confirm_google_billing);
		click(a, R.id.btnRequestChildLocation);
		ConfirmDlg2 prompt = dialog(ConfirmDlg2.class, null);
		assertEquals(billing, ((TextView) prompt.findViewById(R.id.txtContent)).getText().toString());
		prompt.findViewById(R.id.btnCancel).performClick();
		map(a).fireMapLongClick(new LatLng(37.6, 127.1));
		AreaFunctionDlg choice = dialog(AreaFunctionDlg.class, prompt);
		choice.findViewById(R.id.btnPassArea).performClick();
		prompt = dialog(ConfirmDlg2.class, choice);
		assertEquals(billing, ((TextView) prompt.findViewById(R.id.txtContent)).getText().toString());
		prompt.findViewById(R.id.btnCancel).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Neither cancel reached the backend: no location request was logged and no pass area was
		// added.
		assertEquals(0, calls("ansim.requestLocation"));
		assertTrue(BackendStub.passAreas.isEmpty());
	}

	@Test
	public void areaFlagTapEditsOrDeletesTheArea() throws Exception {
		BackendStub.addPosition(2, "37.5", "127.0", "30", now() - 60);
		area(BackendStub.passAreas, 2, "학교", "37.51", "127.01");
		area(BackendStub.dangerAreas, 2, "공사장", "37.49", "126.99");
		PositionMapActivity a = openMap();
		waitFor(() -> map(a).circles.size() == 2);
		map(a).fireMarkerClick(flag(map(a), "passarea"));
		AreaModifyDlg modify = dialog(AreaModifyDlg.class, null);
		modify.findViewById(R.id.btnModifyArea).performClick();
		Intent edit = waitForStarted(a);
		assertEquals(ChildPassAreaMakeActivity.class.getName(), edit.getComponent().getClassName());
		// The edit screen must open holding the tapped area's name, the pass area seeded above.
		assertEquals("학교", text(launch(ChildPassAreaMakeActivity.class, edit), R.id.editName));
		map(a).fireMarkerClick(flag(map(a), "dangerarea"));
		modify = dialog(AreaModifyDlg.class, modify);
		modify.findViewById(R.id.btnDeleteArea).performClick();
		ConfirmDlg confirm = dialog(ConfirmDlg.class, modify);
		confirm.findViewById(R.id.btnConfirm).performClick();
		// BackendStub's delete matches both the child and the area id; the map must then drop that
		// circle and flag.
		waitFor(() -> BackendStub.dangerAreas.isEmpty() && map(a).circles.size() == 1 && flag(map(a), "dangerarea") == null);
		assertEquals(1, BackendStub.passAreas.size());
	}

	@Test
	public void childWithoutPositionAlertsAndChoosingAnotherMovesToIt() throws Exception {
		BackendStub.addPosition(3, "35.1", "129.0", "30", now() - 60);
		// Four days old falls outside the three-day window, so ansim.getChildLastLocationByIdx
		// gives result 1 for the first child and the no-route alert follows.
		BackendStub.addPosition(2, "37.5", "127.0", "30", now() - 4 * 86400);
		PositionMapActivity a = openMap();
		AlertDlg alert = dialog(AlertDlg.class, null);
		assertEquals(a.getString(R.string.no_route_3_days), ((TextView) alert.findViewById(R.id.txtContent)).getText().toString());
		alert.findViewById(R.id.btnConfirm).performClick();
		click(a, R.id.btnSelectChild);
		ChildSelectListDlg choose = dialog(ChildSelectListDlg.class, alert);
		LinearLayout frame = (LinearLayout) choose.findViewById(R.id.layoutFrame);
		((LinearLayout) frame.getChildAt(2)).getChildAt(0).performClick();
		// Picking the row at index 2 of the list frame is expected to select the second child,
		// whose fresh position at 35.1, 129.0 becomes the first marker.
		waitFor(() -> !map(a).markers.isEmpty());
		at(map(a).markers.get(0), 35.1, 129.0);
		assertEquals(a.getString(R.string.selected_child) + "김둘째", text(a, R.id.txtCurrentChild));
	}

	@Test
	public void settingTimeSendsReportIntervalOfFiveMinutesOrMore() throws Exception {
		PositionMapActivity a = openMap();
		Dialog noRoute = dialog(AlertDlg.class, null);	// the map has loaded (no position yet)
		click(a, R.id.btnSettingTime);
		ChildPhoneSettingActivity s = launch(ChildPhoneSettingActivity.class, waitForStarted(a));
		// Row index 1 is expected to belong to account 3, as the alarm time checks below show.
		View row = ((LinearLayout) s.findViewById(R.id.layoutData)).getChildAt(1);
		row.performClick();
		ChangeAlarmTimeDlg dlg = dialog(ChangeAlarmTimeDlg.class, noRoute);
		((EditText) dlg.findViewById(R.id.editContent)).setText("3");
		dlg.findViewById(R.id.btnConfirm).performClick();
		// 3 minutes is under the five-minute floor, so a toast appears and the dialog stays open
		// for another try.
		waitForToast(R.string.input_alarmtime_over_5);
		assertTrue(dlg.isShowing());
		((EditText) dlg.findViewById(R.id.editContent)).setText("10");
		dlg.findViewById(R.id.btnConfirm).performClick();
		waitFor(() -> BackendStub.account(3).alarmtime == 10);
		// 60 is the Account default, so the other child's setting is untouched.
		assertEquals(60, BackendStub.account(2).alarmtime);
		waitFor(() -> ((TextView) row.findViewById(R.id.txtTime)).getText().toString().equals("10" + s.getString(R.string.minute)));
	}
}
