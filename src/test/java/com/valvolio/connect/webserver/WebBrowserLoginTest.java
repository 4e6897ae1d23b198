/*
 * Runs the local web server and takes two browsers through the login2 flow. Each GET of "/"
 * returns a page carrying a new session id. An id gets JSON replies only after login2 reports the
 * phone's acceptance. Until then, or after a refusal, requests get a page back that again carries
 * a session id.
 */
package com.valvolio.connect.webserver;

import static com.valvolio.testutil.WebTestSupport.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A browser logs in once the phone's user accepts it; a refused one does not. */
@RunWith(RobolectricTestRunner.class)
public class WebBrowserLoginTest {

	@After
	public void tearDown() {
		stopServer();
	}

	@Test
	public void acceptedBrowserPassesRefusedBrowserGetsTheLoginPage() throws Exception {
		startServer();
		String page = get("/").body;
		String accepted = sessionIdOf(page);
		assertNotNull(page, accepted);
		// Before acceptance, statistics answers with a page holding a session id, not with JSON.
		assertNotNull(sessionIdOf(post("/webapps/statistics", "{\"opeaid\":1}", accepted).body));

		assertEquals("success", login2(accepted, true).json().getString("status"));
		assertEquals("success", post("/webapps/statistics", "{\"opeaid\":1}", accepted).json().getString("status"));
		Reply root = get("/", accepted);
		// Once accepted, the root redirects with 302 to the explorer page.
		assertEquals(302, root.code);
		assertTrue(root.header("Location").endsWith("/wps/Xplorer.html"));

		String refused = sessionIdOf(get("/").body);
		assertEquals("fail", login2(refused, false).json().getString("status"));
		assertNotNull(sessionIdOf(post("/webapps/statistics", "{\"opeaid\":1}", refused).body));
	}
}
