/*
 * Drives a parent account through the safe-area and danger-area screens against BackendStub, whose
 * area lists the tests seed and inspect directly. One shared routine runs once per kind, with that
 * kind's setting, detail and make classes and its list. It covers listing only the chosen child's
 * areas, the alert switch, adding an area by a map tap, showing and editing it, and deleting all
 * shown areas. A separate test checks that the make screen refuses to save without a name, a range
 * or an address.
 */
package com.brilalor.cloveservnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendStub;

/** The safe-area and danger-area screens, list to delete, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AreaScreensTest extends AppHarness {

	static BackendStub.Area plant(List<BackendStub.Area> areas, int child, String name) {
		BackendStub.Area a = new BackendStub.Area();
		// Ids follow the list size, so seeded areas get 500, 501 and so on in order. Each has
		// range 200 at the same point.
		a.id = 500 + areas.size(); a.childIdx = child; a.name = name; a.range = 200;
		a.address = "서울"; a.lat = "37.5"; a.lon = "127.0";
		areas.add(a);
		return a;
	}

	static LinearLayout rows(Activity a) {
		return (LinearLayout) a.findViewById(R.id.layoutData);
	}

	static GoogleMap map(FragmentActivity a) {
		return ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.bmapView)).getMap();
	}

	static Activity open(Intent intent) throws Exception {
		// Builds the activity class named in a captured intent, with that intent, because the
		// test, not the app, opens each next screen.
		return launch((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	/** Fills and saves the make screen that from opened with intent, and hands its result back as the app does. */
	static void save(Activity from, Intent intent, Activity make, String name, String range) throws Exception {
		((EditText) make.findViewById(R.id.editName)).setText(name);
		((EditText) make.findViewById(R.id.editRange)).setText(range);
		click(make, R.id.btnSave);
		waitFor(make::isFinishing);
		// Separately built activities are not linked, so once the make screen is finishing, its
		// result code is handed to the opener through receiveResult with the same intent.
		shadowOf(from).receiveResult(intent, shadowOf(make).getResultCode(), null);
	}

	/** List, alert switch, add with a map tap, detail, edit, select all and delete; the other child's area stays. */
	void areaJob(Class<? extends Activity> settingCls, Class<?> detailCls, Class<?> makeCls, List<BackendStub.Area> areas) throws Exception {
		storeLogin("parent", "01011110001", 1, 3);
		// the child chosen on the parent map, as PositionMapActivity stores it; the edit screen works on it
		pref().edit().putInt("childIdxForMain", 2).commit();
		// One area belongs to child 2 and one to child 3. The setting screen opened for idx 2 must
		// list only the first.
		BackendStub.Area school = plant(areas, 2, "학교");
		plant(areas, 3, "other child");
		Intent in = new Intent().putExtra("idx", 2L).putExtra("name", "김첫째");
		Activity setting = launch(settingCls, in);
		waitFor(() -> rows(setting).getChildCount() == 1);
		assertEquals("학교", text(setting, R.id.txtAlarmName));

		CheckBox alert = (CheckBox) setting.findViewById(R.id.chkAlarmSet);
		alert.setChecked(false);
		// Turning the switch off has to reach the server, which then holds isAlert 0 for the area.
		waitFor(() -> school.isAlert == 0);
		// a switch that the server refuses flips back once, and the flip is not sent
		areas.remove(school);
		// With school removed from BackendStub's list, this switch is the refused case described
		// above.
		alert.setChecked(true);
		LocationReportTest.settle();
		assertFalse(alert.isChecked());
		// Exactly two AreaAlert calls: the accepted off and the refused on. The flip back adds
		// none.
		assertEquals(2, BackendStub.calls.stream().filter(c -> c.contains("AreaAlert ")).count());
		// Put back at index 0 so the list reads school, then the other child's area, then the new
		// area at index 2.
		areas.add(0, school);

		click(setting, R.id.btnAdd);
		Intent add = waitForStarted(setting);
		assertEquals(makeCls.getName(), add.getComponent().getClassName());
		Activity adding = open(add);
		map((FragmentActivity) adding).fireMapClick(new LatLng(37.25, 127.5));
		// The tap at 37.25, 127.5 is written into the address with five decimals.
		waitFor(() -> text(adding, R.id.editAddress).equals("37.25000, 127.50000"));
		save(setting, add, adding, "학원", "300");
		waitFor(() -> rows(setting).getChildCount() == 2);
		BackendStub.Area added = areas.get(2);
		assertEquals(2, added.childIdx);
		// Stored as 37.25 and 127.5, without the five-decimal padding of the shown address.
		assertEquals("37.25 127.5 300", added.lat + " " + added.lon + " " + added.range);

		// Row 1 is the new area. Tapping its name opens the detail screen.
		rows(setting).getChildAt(1).findViewById(R.id.txtAlarmName).performClick();
		Intent show = waitForStarted(setting);
		assertEquals(detailCls.getName(), show.getComponent().getClassName());
		Activity detail = open(show);
		waitFor(() -> detail.findViewById(R.id.txtAddress).getVisibility() == View.VISIBLE);
		assertEquals("37.25000, 127.50000", text(detail, R.id.txtAddress));
		// The detail map draws one circle, with the saved range of 300 as its radius.
		assertEquals(300.0, map((FragmentActivity) detail).circles.get(0).getRadius(), 0);
		click(detail, R.id.btnReset);
		Intent edit = waitForStarted(detail);
		assertEquals(makeCls.getName(), edit.getComponent().getClassName());
		save(detail, edit, open(edit), "학원2", "450");
		// Saving an edit also finishes the detail screen. Its result then goes to the setting
		// screen, which must show the new name.
		assertTrue(detail.isFinishing());
		shadowOf(setting).receiveResult(show, shadowOf(detail).getResultCode(), null);
		waitFor(() -> "학원2".equals(((TextView) rows(setting).getChildAt(1).findViewById(R.id.txtAlarmName)).getText().toString()));
		assertEquals("학원2 450", added.name + " " + added.range);

		click(setting, R.id.btnAllSelect);
		click(setting, R.id.btnSelDelete);
		// Deleting asks first. Only btnConfirm in the latest dialog lets the delete through.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
		waitFor(() -> areas.size() == 1 && rows(setting).getChildCount() == 0);
		// Select all covers only the shown child's areas, so child 3's area is the one left.
		assertEquals(3, areas.get(0).childIdx);
	}

	@Test
	public void safeAreasListSwitchAddShowEditAndDelete() throws Exception {
		areaJob(ChildPassAreaSettingActivity.class, ChildPassAreaDetailActivity.class, ChildPassAreaMakeActivity.class, BackendStub.passAreas);
	}

	@Test
	public void dangerAreasListSwitchAddShowEditAndDelete() throws Exception {
		areaJob(ChildDangerAreaSettingActivity.class, ChildDangerAreaDetailActivity.class, ChildDangerAreaMakeActivity.class, BackendStub.dangerAreas);
	}

	@Test
	public void makeScreenRefusesEmptyNameRangeOrAddress() throws Exception {
		storeLogin("parent", "01011110001", 1, 3);
		Activity make = launch(ChildPassAreaMakeActivity.class, new Intent().putExtra("idx", 2L));
		// Checks run in the order name, range, address. Each missing field shows its own toast,
		// and the screen neither saves nor finishes.
		click(make, R.id.btnSave);
		waitForToast(R.string.input_name);
		((EditText) make.findViewById(R.id.editName)).setText("학교");
		click(make, R.id.btnSave);
		waitForToast(R.string.input_range);
		((EditText) make.findViewById(R.id.editRange)).setText("100");
		click(make, R.id.btnSave);
		waitForToast(R.string.input_address);
		assertTrue(BackendStub.passAreas.isEmpty() && !make.isFinishing());
	}
}
