/*
 * Covers the reporting paths against a fresh ApiServer. The first test sends a user action
 * directly, then records upload traffic and a stats value and destroys the main screen. It then
 * runs the SendAccountDataToService start that was queued and expects one traffic request and one
 * actions request. The second test gives the app a dead first server and a live second one and
 * expects the time actions to land on the live one.
 */
package com.valvolio.wps.account;

import static com.valvolio.testutil.AccountApiSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.valvolio.StatsReporter;
import com.valvolio.stub.api.ApiServer;
import com.valvolio.testutil.AccountApiSupport;
import com.valvolio.wps.activity.RealMainActivity;
import com.valvolio.wps.service.SendAccountDataToService;
import com.valvolio.wps.stats.StatsDatabase;
import com.valvolio.wps.stats2.StatsManager;
import com.valvolio.wps.util.RequestHelper;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** User actions, traffic and stats reach the API; on exit SendAccountDataToService uploads them. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
	private ApiServer api;
	private Application app;

	@Before
	public void setUp() throws Exception {
		api = AccountApiSupport.startApi();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		api.stop();
	}

	@Test
	public void reportsArePostedAndStatsUploadedOnExit() throws Exception {
		ActivityController<RealMainActivity> main = Robolectric.buildActivity(RealMainActivity.class).setup();
		RequestHelper.sendUserAction(app, 3, "tok");
		waitFor(() -> api.received("loggedin").size() == 1);
		// The action code passed to sendUserAction, 3 here, must come back as the Action field of
		// the loggedin request.
		assertEquals(3, api.received("loggedin").get(0).getInt("Action"));

		StatsManager.addUploadData("image", 1000, 2);
		StatsReporter.report(37);
		// Destroying the main screen is expected to queue the upload service. The loop keeps the
		// last matching start intent among all queued ones.
		main.pause().stop().destroy();
		Intent service = null;
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
			if (SendAccountDataToService.class.getName().equals(i.getComponent().getClassName()))
				service = i;
		// Robolectric does not run services by itself, so the captured intent is delivered through
		// startCommand with flags 0 and start id 1.
		Robolectric.buildService(SendAccountDataToService.class, service).create().startCommand(0, 1);

		waitFor(() -> api.received("traffic").size() == 1 && api.received("actions").size() == 1);
		JSONObject traffic = api.received("traffic").get(0).getJSONArray("Data").getJSONObject(0);
		assertEquals("image", traffic.getString("Ftype"));
		assertEquals(1000, traffic.getLong("UpSize"));
		// The value given to StatsReporter.report must appear in the Da text followed by a colon;
		// 37 gives the substring "37:".
		assertTrue(api.received("actions").get(0).getJSONArray("Data").getJSONObject(0).getString("Da").contains("37:"));
	}

	@Test
	public void backupAddressIsTriedWhenTheFirstFails() throws Exception {
		// Binding port 0 lets the system pick a free port. Closing the socket at once leaves
		// nothing listening there, so connections to that port are refused.
		int deadPort;
		try (ServerSocket s = new ServerSocket(0)) {
			deadPort = s.getLocalPort();
		}
		// The first server is the dead port and the second is the running ApiServer, so a single
		// actions request shows the helper moved on to the second one.
		AccountApiSupport.setServers("http://127.0.0.1:" + deadPort, "http://127.0.0.1:" + api.getPort());
		RequestHelper.sendTimeActions(app, new StatsDatabase(app));
		waitFor(() -> api.received("actions").size() == 1);
	}
}
