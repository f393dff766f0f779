/*
 * Checks the child's tab bar on the home and bell screens, and the top unread badge, which shows
 * the sum of the per-sender unread counts and is refreshed by a "chat" broadcast.
 */
package com.brilalor.cloveservnew;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TabsTest extends AppHarness {

	static Intent tab(Activity from, int id) {
		click(from, id);
		// getNextStartedActivity takes the intent off the queue, so each tab reads only its own;
		// null means the click started nothing.
		return shadowOf(from).getNextStartedActivity();
	}

	@Test
	public void childTabsOpenTheirScreensAndTopBadgeSumsUnread() throws Exception {
		ChatTest.loginChild1();
		pref().edit().putInt("noread1", 2).putInt("noread3", 3).commit();
		Home1Activity home = launch(Home1Activity.class, null);
		assertEquals(View.VISIBLE, home.findViewById(R.id.txtTopNoReadCnt).getVisibility());
		// noread1 at 2 plus noread3 at 3 gives 5.
		assertEquals("5", text(home, R.id.txtTopNoReadCnt));
		pref().edit().putInt("noread3", 0).commit();
		home.sendBroadcast(new Intent("chat"));
		// After noread3 drops to 0, the broadcast makes the badge recount to 2.
		waitFor(() -> text(home, R.id.txtTopNoReadCnt).equals("2"));

		Intent bell = tab(home, R.id.btnTab2);
		assertEquals(BellActivity.class.getName(), bell.getComponent().getClassName());
		assertEquals(Map1Activity.class.getName(), tab(home, R.id.btnTab3).getComponent().getClassName());
		assertEquals(ChatActivity.class.getName(), tab(home, R.id.btnTab4).getComponent().getClassName());
		assertEquals(Setting1Activity.class.getName(), tab(home, R.id.btnTab5).getComponent().getClassName());
		BellActivity bellScreen = launch(BellActivity.class, bell);
		assertEquals(Home1Activity.class.getName(), tab(bellScreen, R.id.btnTab1).getComponent().getClassName());
	}
}
