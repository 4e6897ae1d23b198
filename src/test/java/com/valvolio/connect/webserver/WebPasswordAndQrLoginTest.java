/*
 * Checks both login paths against the flag in RealMainActivity.sessionToken: a password POST and a
 * login.html QR link succeed only with that flag. After a password login, the password itself is
 * accepted as the session id. After a QR login, the session id from the link is set as the
 * SessionID cookie and accepted.
 */
package com.valvolio.connect.webserver;

import static com.valvolio.testutil.WebTestSupport.*;
import static org.junit.Assert.*;

import com.valvolio.connect.webserver.session.AuthState;
import com.valvolio.wps.activity.RealMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The password login and the cloud QR login, both carrying the flag the app made at
 * start (RealMainActivity.sessionToken), which the cloud side hands to the browser.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPasswordAndQrLoginTest {

	@After
	public void tearDown() {
		stopServer();
	}

	@Test
	public void passwordAndQrLoginsWithTheFlagPassWithoutItFail() throws Exception {
		startServer();
		String flag = RealMainActivity.sessionToken;

		// The same password with two flags: "other" fails and the app's flag succeeds, so the flag
		// decides the outcome here.
		assertEquals("fail", post("/webapps/login", "{\"pwd\":\"p1\",\"flag\":\"other\"}", null).json().getString("status"));
		assertEquals("success", post("/webapps/login", "{\"pwd\":\"p1\",\"flag\":\"" + flag + "\"}", null).json().getString("status"));
		// The password p1 is then accepted as the session id.
		assertEquals("success", post("/webapps/statistics", "{\"opeaid\":2}", "p1").json().getString("status"));

		// A wrong flag redirects to the login page instead of logging the QR session in.
		Reply refused = get("/login.html?session=q1&flag=other");
		assertEquals(302, refused.code);
		assertTrue(refused.header("Location").endsWith("/wps/login.html"));

		// The right flag redirects to Xplorer.html and sets SessionID=q1, which is then accepted
		// for statistics.
		Reply qr = get("/login.html?session=q1&lang=en&flag=" + flag);
		assertEquals(302, qr.code);
		assertTrue(qr.header("Location").endsWith("/wps/Xplorer.html"));
		assertTrue(qr.headers("Set-Cookie").stream().anyMatch(c -> c.startsWith("SessionID=q1;")));
		assertEquals("success", post("/webapps/statistics", "{\"opeaid\":2}", "q1").json().getString("status"));
	}

	@Test
	public void wrongPasswordLeavesTheBrowserLoggedOut() throws Exception {
		startServer();
		// With no flag the login fails and AuthState.loggedIn stays false.
		assertEquals("fail", post("/webapps/login", "{\"pwd\":\"p1\"}", null).json().getString("status"));
		assertFalse(AuthState.loggedIn);
	}
}
