/*
 * Covers the phone's link to the relay: login with the stored token and device id, and closing
 * when the service stops. It also covers a new login after ProxyConnection.reconnectFlag is set to
 * -1, and no link at all when the account has no token. InternetService.connection is static state
 * set from the link's own thread, so the tests poll it with waitFor rather than checking it at
 * once.
 */
package com.valvolio.connect.packet.proxy3g;

import static com.valvolio.testutil.RelayTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.valvolio.testutil.RelayTestSupport;
import com.valvolio.util.CommonUtils;
import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.util.ServiceController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** With a relay token the link connects to the relay; stopping it closes the socket. */
@RunWith(RobolectricTestRunner.class)
public class RelayLinkTest {

	@Test
	public void linkLogsInAndStopClosesSocket() throws Exception {
		RelayTestSupport s = RelayTestSupport.startLink();
		Application app = RuntimeEnvironment.getApplication();
		// The relay records the token and device id the phone logged in with.
		assertEquals("relay-token-1", s.relay.token);
		assertEquals(CommonUtils.getDeviceId(app), s.relay.deviceId);
		waitFor(() -> InternetService.connection != null);

		// stopInternetService must show up as a stop request for InternetService. The relay then
		// reports the phone gone only after s.stop, and connection goes back to null.
		ServiceController.stopInternetService(app);
		Intent stopped = shadowOf(app).getNextStoppedService();
		assertEquals(InternetService.class.getName(), stopped.getComponent().getClassName());
		s.stop();
		waitFor(() -> !s.relay.isPhoneConnected());
		assertNull(InternetService.connection);
	}

	@Test
	public void linkIsMadeAgainAfterACall() throws Exception {
		RelayTestSupport s = RelayTestSupport.startLink();
		assertEquals(1, s.relay.logins);
		// Setting reconnectFlag to -1 makes the link log in again; a second login with the phone
		// connected shows it.
		ProxyConnection.reconnectFlag = -1;
		waitFor(() -> s.relay.logins == 2 && s.relay.isPhoneConnected());
		s.stop();
	}

	@Test
	public void withoutTokenNoLinkIsMade() throws Exception {
		// With the account cleared, onStartCommand stops the service itself. The 300 ms sleep
		// gives any link thread time to appear before connection is checked for null.
		MydroidApp.getSettings().clearWpsAccount();
		InternetService service = Robolectric.buildService(InternetService.class).create().get();
		service.onStartCommand(new Intent(), 0, 1);
		assertTrue(shadowOf(service).isStoppedBySelf());
		Thread.sleep(300);
		assertNull(InternetService.connection);
		service.onDestroy();
	}
}
