/*
 * Follows the server through two lifecycles. It is started with the main screen and stopped when
 * the main screen exits. It is started again by the widget click broadcast on a new port, then
 * stopped by a closeservice post, which also clears the token.
 */
package com.valvolio.connect.webserver;

import static com.valvolio.testutil.WebTestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;

import com.valvolio.connect.webserver.session.AuthState;
import com.valvolio.testutil.AppTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server starts with the main screen or the widget, and stops again. */
@RunWith(RobolectricTestRunner.class)
public class WebServerStartStopTest {

	@After
	public void tearDown() {
		stopServer();
	}

	@Test
	public void startsWithTheAppOrWidgetAndStopsOnExitOrCloseservice() throws Exception {
		startServer();
		assertTrue(NetworkService.isRunning());
		assertEquals(200, get("/").code);

		exitMain();
		// Exiting the main screen requests a service stop, after which the port no longer answers.
		assertTrue(stopRequestedService());
		assertFalse(NetworkService.isRunning());
		assertFalse(answers(port));

		// A new free port for the second start, so the widget start does not depend on the old
		// port being released.
		setPref("WpsHttpPort", String.valueOf(freePort()));
		AppTestSupport.app().sendBroadcast(new Intent("com.valvolio.wps.widget.click.event")
				.setPackage(AppTestSupport.app().getPackageName()));
		// Idling delivers the widget broadcast before the service it requested is started.
		idle();
		startRequestedService();
		String session = login();
		assertTrue(AuthState.matches(session));

		post("/webapps/closeservice", "{}", session);
		// The token is cleared by the time the reply arrives, while the stop request may come
		// later, hence waitFor.
		assertTrue(AuthState.hasNoToken());
		waitFor(() -> stopRequestedService());
		assertFalse(answers(port));
	}
}
