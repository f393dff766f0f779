/*
 * Feeds push broadcasts into the app and follows where they lead for a parent. A state message
 * opens the message screen, whose confirm goes through the splash screen to settings and on to the
 * message list. A registration id reaches the backend after login. Chat pushes raise the unread
 * badge and post a notification whose tap opens the chat, and a notice leads to settings.
 */
package com.brilalor.cloveservnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class ShowMsgTest extends AppHarness {

	/** Delivers a push as Google's service does: a broadcast to the app's C2DM receiver. */
	static Intent push(String action, String... extras) {
		Application app = RuntimeEnvironment.getApplication();
		// The package name is added as the category. Extras must come in key, value pairs.
		Intent intent = new Intent(action).addCategory(app.getPackageName());
		for (int i = 0; i < extras.length; i += 2)
			intent.putExtra(extras[i], extras[i + 1]);
		app.sendBroadcast(intent);
		// Idling runs the receiver, so any activity it starts is already recorded on the
		// application's shadow; null comes back when it started none.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	@Test
	public void confirmedStateMessageLeadsParentToSettingsAndMessageList() throws Exception {
		storeLogin("parent", "01011110001", 1, 3);
		Intent pushed = push(RECEIVE, "type", "state", "content", "김첫째 님의 위치가 확인되었습니다.");
		ShowMsgActivity msg = launch(ShowMsgActivity.class, pushed);
		assertEquals("김첫째 님의 위치가 확인되었습니다.", text(msg, R.id.txtContent));
		click(msg, R.id.btnConfirm);
		Intent logoIntent = shadowOf(msg).getNextStartedActivity();
		assertEquals(LogoActivity.class.getName(), logoIntent.getComponent().getClassName());
		// The state extra is true, and the splash screen is then expected to open settings, which
		// at once starts the message list.
		assertTrue(logoIntent.getBooleanExtra("state", false));

		Intent settings = waitForStarted(launch(LogoActivity.class, logoIntent));
		assertEquals(Setting2Activity.class.getName(), settings.getComponent().getClassName());
		Setting2Activity setting2 = launch(Setting2Activity.class, settings);
		assertEquals(GcmMsgListActivity.class.getName(), shadowOf(setting2).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pushedRegistrationChatsAndNoticeReachTheParent() throws Exception {
		push("com.google.android.c2dm.intent.REGISTRATION", "registration_id", "reg-42");
		storeLogin("parent", "01011110001", 1, 3);
		Intent map = waitForStarted(launch(LogoActivity.class, new Intent()));
		// The registration push came before login, yet its id is expected in the
		// ansim.setRegisterdIDNew call, logged as 1,1,reg-42, once the splash screen has moved on.
		assertTrue(BackendStub.calls.contains("ansim.setRegisterdIDNew 1,1,reg-42"));

		PositionMapActivity open = launch(PositionMapActivity.class, map);
		push(RECEIVE, "type", "chat", "fromidx", "2", "content", "엄마!");
		push(RECEIVE, "type", "chat", "fromidx", "2", "content", "어디야?");
		// Two chat pushes from user 2 with the map screen open give a badge of 2.
		assertEquals("2", text(open, R.id.txtTopNoReadCnt));
		NotificationManager nm = (NotificationManager) open.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification's content intent is unwrapped to the intent it was saved with. That
		// intent should lead through the splash screen to a map screen that starts the chat.
		Intent tap = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
		PositionMapActivity tapped = launch(PositionMapActivity.class, waitForStarted(launch(LogoActivity.class, tap)));
		Intent chat = shadowOf(tapped).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		launch(ChatActivity.class, chat);
		// Opening the chat is expected to zero the unread count stored for sender 2 and clear the
		// notification.
		waitFor(() -> pref().getInt("noread2", -1) == 0);
		assertEquals(0, shadowOf(nm).getAllNotifications().size());

		Intent notice = push(RECEIVE, "type", "notice", "content", "새 공지가 있습니다.");
		ShowMsgActivity msg = launch(ShowMsgActivity.class, notice);
		assertEquals("새 공지가 있습니다.", text(msg, R.id.txtContent));
		click(msg, R.id.btnConfirm);
		Intent settings = waitForStarted(launch(LogoActivity.class, shadowOf(msg).getNextStartedActivity()));
		assertEquals(Setting2Activity.class.getName(), settings.getComponent().getClassName());
	}
}
