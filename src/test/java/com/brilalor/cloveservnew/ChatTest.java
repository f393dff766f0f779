/*
 * Covers chat from the child side. child1 (idx 2) logs in through LogoActivity, and the parent's
 * messages seeded in BackendStub appear under a date row and are saved to the local DB. A position
 * message opens ChatMapActivity. The conversation is then switched to the parent through the
 * member dialog, and the reply sent there is stored by BackendStub addressed to idx 1.
 */
package com.brilalor.cloveservnew;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brilalor.cloveservnew.utils.DbAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class ChatTest extends AppHarness {

	/** child1 logs in through the splash screen, which syncs its parent (1) and sibling (3) into the local DB. */
	static void loginChild1() throws Exception {
		storeLogin("child1", "01011110002", 2, 1);
		// Waits only until the splash screen starts its next activity. That activity itself is
		// never built.
		waitForStarted(Robolectric.buildActivity(LogoActivity.class).setup().get());
	}

	static BackendStub.Chat chatFromParent(int type, String content) {
		BackendStub.Chat c = new BackendStub.Chat();
		// Every seeded chat goes from 1 to 2. regdate is in seconds, since the millisecond clock
		// is divided by 1000.
		c.idx = BackendStub.chats.size() + 1; c.type = type; c.fromIdx = 1; c.toIdx = 2; c.content = content;
		c.lat = "37.5665"; c.lon = "126.978"; c.locaccu = "35.0"; c.regdate = System.currentTimeMillis() / 1000;
		BackendStub.chats.add(c);
		return c;
	}

	static String rowText(ViewGroup rows, int i, int id) {
		return ((TextView) rows.getChildAt(i).findViewById(id)).getText().toString();
	}

	@Test
	public void parentMessagesShowByDayAndReplyToParentReachesBackend() throws Exception {
		loginChild1();
		chatFromParent(1, "밥 먹었니?");
		// Type 3 with empty content becomes row 2, the row whose tap opens the map.
		chatFromParent(3, "");
		ChatActivity chat = launch(ChatActivity.class, null);
		ViewGroup rows = chat.findViewById(R.id.layoutData);
		// Three rows: today's date row, then the two messages.
		waitFor(() -> rows.getChildCount() == 3);
		assertEquals(new SimpleDateFormat("yyyy.MM.dd").format(new Date()), rowText(rows, 0, R.id.txtDate));
		assertEquals("밥 먹었니?", rowText(rows, 1, R.id.txtContent));
		assertEquals(chat.getString(R.string.parent), rowText(rows, 1, R.id.txtName));
		DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication());
		db.open();
		// Both messages are also in the local DB for the pair 2 and 1.
		assertEquals(2, db.getChatList(2, 1).size());
		db.close();

		// the position message opens its map
		rows.getChildAt(2).findViewById(R.id.txtContent).performClick();
		Intent map = shadowOf(chat).getNextStartedActivity();
		assertEquals(ChatMapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(37.5665f, map.getFloatExtra("lan", 0), 0);

		// an empty text sends nothing
		chat.findViewById(R.id.btnSend).performClick();

		// switch to the parent: the others' unread count shows, the day stays above its messages
		pref().edit().putInt("noread3", 4).putInt("noread1", 2).commit();
		// Unread counts are preferences named noread plus the member's idx. After switching to the
		// parent, sibling 3's 4 shows as unread, and the parent's own count is reset to 0.
		chat.findViewById(R.id.btnChange).performClick();
		ViewGroup members = ShadowDialog.getLatestDialog().findViewById(R.id.layoutFrame);
		// The parent's entry is the first child of the third group in the member dialog.
		View parentRow = ((ViewGroup) members.getChildAt(2)).getChildAt(0);
		assertEquals(chat.getString(R.string.parent), ((TextView) parentRow).getText().toString());
		parentRow.performClick();
		waitFor(() -> text(chat, R.id.txtName).equals(chat.getString(R.string.parent)));
		assertEquals("4", text(chat, R.id.txtNoReadCnt));
		assertEquals(0, pref().getInt("noread1", -1));
		// Still three rows after the switch, so the date row stays above the parent's messages.
		assertEquals(3, rows.getChildCount());

		((EditText) chat.findViewById(R.id.editChat)).setText("네");
		chat.findViewById(R.id.btnSend).performClick();
		waitFor(() -> rows.getChildCount() == 4);
		assertEquals("네", rowText(rows, 3, R.id.txtContent));
		// The reply is the third chat in BackendStub, addressed to the parent, idx 1.
		assertEquals(3, BackendStub.chats.size());
		assertEquals(1, BackendStub.chats.get(2).toIdx);
		assertEquals("네", BackendStub.chats.get(2).content);
	}
}
