/*
 * Drives LoginActivity and LogoActivity through the login flow against BackendStub: typed logins
 * of a family-manager child, a parent and a child without a linked parent, two refused logins, and
 * a stored parent login that skips the login screen. After a success the tests read the stored
 * user index and id and the member rows written to the local DbAdapter. nicknames maps each stored
 * member idx to its nickname.
 */
package com.brilalor.cloveservnew;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import com.brilalor.cloveservnew.listdata.MemberData;
import com.brilalor.cloveservnew.utils.DbAdapter;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppHarness {

	LoginActivity typeLogin(String id, String password, String hp) {
		// A new login screen is built for each call, so earlier input never carries over.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.editId)).setText(id);
		((EditText) login.findViewById(R.id.editPasswd)).setText(password);
		((EditText) login.findViewById(R.id.editHp)).setText(hp);
		login.findViewById(R.id.btnLogin).performClick();
		return login;
	}

	static Map<Long, String> nicknames() {
		// The adapter is opened and closed on each call, so the map reflects what the login has
		// written by then.
		DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication());
		db.open();
		Map<Long, String> map = new HashMap<Long, String>();
		for (MemberData m : db.getMemberList())
			map.put(m.idx, m.nickname);
		db.close();
		return map;
	}

	@Test
	public void familyManagerChildLoginStoresFamilyAndOpensChildHome() throws Exception {
		LoginActivity login = typeLogin("child2", "1234", "01011110003");
		Intent next = waitForStarted(login);
		assertEquals(Home1Activity.class.getName(), next.getComponent().getClassName());
		// child2 is stored as user 3.
		assertEquals(3, pref().getInt("useridx", 0));
		assertEquals("child2", pref().getString("id", ""));
		// a family manager's parent and sibling are both named master
		String master = login.getString(R.string.master);
		Map<Long, String> expected = new HashMap<Long, String>();
		expected.put(1L, master);
		expected.put(2L, master);
		assertEquals(expected, nicknames());
	}

	@Test
	public void parentLoginStoresChildrenAndOpensMap() throws Exception {
		LoginActivity login = typeLogin("parent", "1234", "01011110001");
		Intent next = waitForStarted(login);
		assertEquals(PositionMapActivity.class.getName(), next.getComponent().getClassName());
		Map<Long, String> expected = new HashMap<Long, String>();
		// A parent's stored members are its two children, each with their name as nickname.
		expected.put(2L, "김첫째");
		expected.put(3L, "김둘째");
		assertEquals(expected, nicknames());
	}

	@Test
	public void childWithoutALinkedParentStillSignsIn() throws Exception {
		// Unlinking child 1 from its parent checks that a missing parent does not block sign-in.
		BackendStub.accounts.get(2).parentIdx = 0;
		LoginActivity login = typeLogin("child1", "1234", "01011110002");
		assertEquals(Home1Activity.class.getName(), waitForStarted(login).getComponent().getClassName());
		// The stored login then leads from the logo screen to the child home as well.
		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		assertEquals(Home1Activity.class.getName(), waitForStarted(logo).getComponent().getClassName());
	}

	@Test
	public void refusedLoginsToastTheirReason() throws Exception {
		// A wrong password toasts wrong_userinfo, and a withdrawn account toasts withdraw_user.
		typeLogin("child1", "9999", "01011110002");
		waitForToast(R.string.wrong_userinfo);
		typeLogin("gone", "1234", "01011110004");
		waitForToast(R.string.withdraw_user);
		// Neither refused login stores a user index.
		assertEquals(0, pref().getInt("useridx", 0));
	}

	@Test
	public void storedParentLoginOpensMapWithoutLoginScreen() throws Exception {
		storeLogin("parent", "01011110001", 1, 3);
		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		assertEquals(PositionMapActivity.class.getName(), waitForStarted(logo).getComponent().getClassName());
	}
}
