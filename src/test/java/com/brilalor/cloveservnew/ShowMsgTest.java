package com.brilalor.cloveservnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShowMsgTest extends AppHarness {

	@Test
	public void confirmedStateMessageLeadsParentToSettingsAndMessageList() throws Exception {
		storeLogin("parent", "01011110001", 1, 3);
		Intent pushed = new Intent(RuntimeEnvironment.getApplication(), ShowMsgActivity.class)
			.putExtra("content", "김첫째 님의 위치가 확인되었습니다.").putExtra("state", true);
		ShowMsgActivity msg = launch(ShowMsgActivity.class, pushed);
		assertEquals("김첫째 님의 위치가 확인되었습니다.", text(msg, R.id.txtContent));
		click(msg, R.id.btnConfirm);
		Intent logoIntent = shadowOf(msg).getNextStartedActivity();
		assertEquals(LogoActivity.class.getName(), logoIntent.getComponent().getClassName());
		assertTrue(logoIntent.getBooleanExtra("state", false));

		Intent settings = waitForStarted(launch(LogoActivity.class, logoIntent));
		assertEquals(Setting2Activity.class.getName(), settings.getComponent().getClassName());
		Setting2Activity setting2 = launch(Setting2Activity.class, settings);
		assertEquals(GcmMsgListActivity.class.getName(), shadowOf(setting2).getNextStartedActivity().getComponent().getClassName());
	}
}
