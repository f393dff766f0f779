/*
 * Checks the local DbAdapter database: member rows refreshed by a later parent login, plus chat
 * purging and per-partner filtering. loginParent stores the parent login and waits for
 * LogoActivity to start its next screen, after which the member list is in the database. db opens
 * a new adapter, which each test closes itself.
 */
package com.brilalor.cloveservnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brilalor.cloveservnew.listdata.ChatData;
import com.brilalor.cloveservnew.listdata.MemberData;
import com.brilalor.cloveservnew.utils.DbAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class DbAdapterTest extends AppHarness {

	static DbAdapter db() {
		return new DbAdapter(RuntimeEnvironment.getApplication()).open();
	}

	static void loginParent() throws Exception {
		storeLogin("parent", "01011110001", 1, 3);
		waitForStarted(Robolectric.buildActivity(LogoActivity.class).setup().get());
	}

	@Test
	public void nextLoginUpdatesMembersByIdxAndDropsTheUnlinked() throws Exception {
		loginParent();
		DbAdapter db = db();
		// The row's uid is kept to show that the next login updates the same row rather than
		// inserting a new one.
		long uid = db.getMemberList().get(0).uid;
		db.close();
		BackendStub.accounts.get(2).name = "김장남";
		BackendStub.accounts.get(2).phone = "01099990002";
		// Child 2 gets a new name and phone, and child 3 loses its link to the parent.
		BackendStub.accounts.get(3).parentIdx = 0;
		loginParent();
		db = db();
		List<MemberData> members = db.getMemberList();
		// The unlinked child 3 is removed from the local table.
		assertNull(db.getMemberInfo(3));
		db.close();
		assertEquals(1, members.size());
		MemberData m = members.get(0);
		// Same uid and idx 2, with nickname taking the new name as well.
		assertEquals(uid + "/2/김장남/김장남/01099990002", m.uid + "/" + m.idx + "/" + m.name + "/" + m.nickname + "/" + m.phone);
	}

	static void chat(DbAdapter db, int type, long from, long to, int daysAgo, String content) {
		ChatData c = new ChatData();
		c.myidx = 1; c.type = type; c.fromidx = from; c.toidx = to; c.content = content; c.url = ""; c.locaccu = "0";
		// Dates are set whole days back plus one extra minute, e.g. daysAgo 4 gives 4 days and 60
		// seconds before now.
		c.regdate = System.currentTimeMillis() - daysAgo * 86400000L - 60000L;
		db.insertChatData(c);
	}

	static List<String> contents(List<ChatData> list) {
		List<String> out = new ArrayList<String>();
		for (ChatData c : list)
			out.add(c.content);
		return out;
	}

	@Test
	public void chatPurgeKeepsThreeDaysAndMemberViewFiltersByPartner() {
		DbAdapter db = db();
		chat(db, 0, 0, 2, 4, "sent old");
		db.delChatHistoryBefore3days();
		// nothing received: no purge runs
		assertEquals(List.of("sent old"), contents(db.getChatList(1, 0)));
		chat(db, 1, 2, 1, 4, "recv old");
		chat(db, 3, 2, 1, 4, "pos old");
		chat(db, 1, 1, 1, 5, "self 5 days");
		chat(db, 1, 1, 1, 8, "self 8 days");
		chat(db, 1, 2, 1, 2, "recv 2");
		chat(db, 1, 3, 1, 1, "recv 3");
		chat(db, 0, 0, 0, 1, "sent all");
		chat(db, 0, 0, 3, 0, "sent 3");
		db.delChatHistoryBefore3days();
		// The four-day rows of types 0, 1 and 3 and the eight-day self message go, while the
		// five-day self message stays; order follows insertion.
		assertEquals(List.of("self 5 days", "recv 2", "recv 3", "sent all", "sent 3"), contents(db.getChatList(1, 0)));
		// Partner 2's view holds rows from 2 plus the message sent to toidx 0, but not the one
		// sent to 3.
		assertEquals(List.of("recv 2", "sent all"), contents(db.getChatList(1, 2)));
		// A different myidx sees none of these rows.
		assertEquals(List.of(), contents(db.getChatList(2, 0)));
		db.close();
	}
}
