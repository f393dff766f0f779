/*
 * Checks GlobalFunction's time-based points through the preferences it keeps them in: grants
 * inside one half hour count once, a new half hour adds again, spending lowers the total, and a
 * changed day resets it.
 */
package com.brilalor.cloveservnew;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.brilalor.cloveservnew.utils.GlobalFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PointsTest {

	@Test
	public void pointsComeOncePerHalfHourAreSpentAndResetDaily() {
		Context ctx = RuntimeEnvironment.getApplication();
		GlobalFunction.putPointByTime(ctx);
		GlobalFunction.putPointByTime(ctx);
		// One share is 2000 points; the second call in the same half hour adds nothing.
		assertEquals(2000, GlobalFunction.getPointByTime(ctx));
		// a later half hour of the same day adds again
		AppHarness.pref().edit().putInt("pointhourno", AppHarness.pref().getInt("pointhourno", 0) - 1).commit();
		// The stored half-hour number, lowered by one, no longer matches the current half hour, so
		// 2000 more arrive: 4000.
		GlobalFunction.putPointByTime(ctx);
		assertEquals(4000, GlobalFunction.getPointByTime(ctx));
		// Spending takes 1000 here, leaving 3000.
		assertEquals(3000, GlobalFunction.usePoint(ctx));
		assertEquals(3000, GlobalFunction.getPointByTime(ctx));
		// a new day starts from nothing, and its first half hour gives one share
		AppHarness.pref().edit().putInt("pointday", 0).commit();
		// With the stored day set to 0, the read gives 0 even though 3000 is still stored.
		assertEquals(0, GlobalFunction.getPointByTime(ctx));
		AppHarness.pref().edit().putInt("point", 3000).putInt("pointday", 0).commit();
		GlobalFunction.putPointByTime(ctx);
		// The stale 3000 is dropped rather than added to, so the total is one share, 2000.
		assertEquals(2000, GlobalFunction.getPointByTime(ctx));
	}
}
