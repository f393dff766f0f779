/*
 * Checks the parent tab bar on the settings and map screens: each tab starts a named screen, or
 * for tab 6 an ACTION_SEND share intent. After sharing from the map, tab 1 must be enabled and
 * lead back to the map.
 */
package com.brilalor.cloveservnew;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParentTabsTest extends AppHarness {

	static String tab(Activity a, int id) {
		click(a, id);
		Intent i = shadowOf(a).getNextStartedActivity();
		// Implicit intents such as the share have no component, so their action is returned
		// instead. Short class names of screens in the app package carry a leading dot.
		return i.getComponent() != null ? i.getComponent().getShortClassName() : i.getAction();
	}

	@Test
	public void parentTabsOpenTheirScreensAndShare() throws Exception {
		storeLogin("parent", "01011110001", 1, 3);
		Setting2Activity settings = launch(Setting2Activity.class, null);
		assertEquals(".PositionMapActivity", tab(settings, R.id.btnTab1));
		assertEquals(".ChatActivity", tab(settings, R.id.btnTab4));
		assertEquals(Intent.ACTION_SEND, tab(settings, R.id.btnTab6));

		PositionMapActivity map = launch(PositionMapActivity.class, null);
		assertEquals(".Setting2Activity", tab(map, R.id.btnTab5));
		assertEquals(".ChatActivity", tab(map, R.id.btnTab4));
		assertEquals(Intent.ACTION_SEND, tab(map, R.id.btnTab6));
		// sharing selects tab 6 and frees tab 1, which leads back to the map
		assertEquals(true, map.findViewById(R.id.btnTab1).isEnabled());
		assertEquals(".PositionMapActivity", tab(map, R.id.btnTab1));
	}
}
