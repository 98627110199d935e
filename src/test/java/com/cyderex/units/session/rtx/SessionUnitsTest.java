/*
 * Runs the login, get, change-group and logout session units through TestApp and checks the user
 * and group parameters they leave in the session. After the admin login the session holds user "1"
 * and group "2". A failed login or group change leaves both values as they were. Logout sets both
 * to "0" and flags the session for renewal and clearing.
 */
package com.cyderex.units.session.rtx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.struts.actions.RedirectAction;

import example.Main.Chain;
import example.TestApp;

import java.util.Arrays;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SessionUnitsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Logs in as admin so that a test starts with user "1" and group "2" in the session.
	 */
	private static TestApp loggedIn() throws Exception {
		TestApp app = TestApp.example();
		app.run("login", "login.username=admin", "login.password=admin");
		return app;
	}

	private static String groupOf(TestApp app, String module) {
		// Asks the access service which group of user "1" is valid for the given module, which
		// shows whether a login or group change took effect.
		return app.mgr.getAccessService().getValidGroupOid("1", module, null, app.session);
	}

	@Test
	public void login() throws Exception {
		TestApp app = TestApp.example();
		Chain chain = (Chain) app.run("login", "login.username=admin", "login.password=admin");
		assertEquals(Arrays.asList("login: forward.admin", "admin: page"), chain.trace);
		assertEquals("adminHome.link", chain.context.get("link"));
		assertEquals("1", app.session.get("UserCtxParam"));
		assertEquals("2", app.session.get("GroupCtxParam"));
		assertEquals("2", groupOf(app, "admin"));
	}

	@Test
	public void wrongPasswordAndBlankUserLeaveTheSession() throws Exception {
		TestApp app = loggedIn();
		Chain chain = (Chain) app.run("login", "login.username=alice", "login.password=admin");
		assertEquals(Arrays.asList("login: error"), chain.trace);
		// A blank username fails with the missing-credentials message. Neither failure changes the
		// session values from the earlier login.
		chain = (Chain) app.run("login", "login.username= ", "login.password=alice");
		assertEquals(Arrays.asList("login: error"), chain.trace);
		assertEquals("Authentication failed due to missing credentials", BeanHelper.getBeanProperty(chain.result, "errorMessage", null));
		assertEquals("1", app.session.get("UserCtxParam"));
		assertEquals("2", app.session.get("GroupCtxParam"));
	}

	@Test
	public void getReadsTheContextThenTheSession() throws Exception {
		TestApp app = loggedIn();
		Map bean = (Map) ((Chain) app.run("currentUser")).result;
		assertEquals("1", bean.get("UserCtxParam"));
		assertEquals("2", bean.get("GroupCtxParam"));
		// An input named like a session parameter is read first, so 5 wins over the session's
		// group "2".
		assertEquals("5", app.run("currentUser/GroupCtxParam", "GroupCtxParam=5"));
	}

	@Test
	public void changeGroup() throws Exception {
		TestApp app = loggedIn();
		Chain chain = (Chain) app.run("changeGroup", "changeGroup.userOid=1", "changeGroup.groupOid=1");
		assertEquals(Arrays.asList("changeGroup: forward.shop", "shop: page"), chain.trace);
		assertEquals("shopHome.link", chain.context.get("link"));
		assertEquals("1", app.session.get("GroupCtxParam"));
		assertEquals("1", groupOf(app, "shop"));
	}

	@Test
	public void changeToAGroupNotTheUsers() throws Exception {
		TestApp app = loggedIn();
		// User 2 is not the logged-in user "1", so the change fails and the group stays "2".
		Chain chain = (Chain) app.run("changeGroup", "changeGroup.userOid=2", "changeGroup.groupOid=2");
		assertEquals(Arrays.asList("changeGroup: error"), chain.trace);
		assertEquals("2", app.session.get("GroupCtxParam"));
	}

	@Test
	public void logout() throws Exception {
		TestApp app = loggedIn();
		Chain chain = (Chain) app.run("logout");
		assertEquals(Arrays.asList("logout: forward.home", "home: page"), chain.trace);
		assertEquals(Boolean.TRUE, chain.context.get("RENEW_SESSION"));
		assertEquals(Boolean.TRUE, chain.context.get("CLEAR_SESSION"));
		assertEquals("0", app.session.get("UserCtxParam"));
		assertEquals("0", app.session.get("GroupCtxParam"));
		// With user "0" no group is valid for admin any more.
		assertNull(groupOf(app, "admin"));
	}

	@Test
	public void logoutToAnotherModelsSiteView() throws Exception {
		// Builds an app from one unit row of id, service class and XML settings. The SiteView
		// points to a site view outside this project.
		TestApp app = TestApp.build(tmp.getRoot(), new String[][] { { "logout", LogoutUnitService.class.getName(),
				"<SiteView>other.home</SiteView><InvalidateSession>true</InvalidateSession>" } });
		Chain chain = (Chain) app.run("logout");
		// A cross-project target goes through the redirect forward. The redirect info is kept in
		// the session under "ri1" and carries the session invalidation to the other side.
		assertEquals(Arrays.asList("logout: forward.wr_redirect", "redirect to other.home (another project)"), chain.trace);
		RedirectAction.RedirectInfo ri = (RedirectAction.RedirectInfo) app.session.get("ri1");
		assertEquals(Boolean.TRUE, ri.getCrossContextParameters().get("INVALIDATE_SESSION"));
		assertEquals("0", app.session.get("UserCtxParam"));
	}
}
