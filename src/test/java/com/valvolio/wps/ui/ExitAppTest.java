/*
 * Presses back on the main screen, confirms the exit dialog, and checks that the network and
 * internet services are stopped and the account-data service is started. The shadow application's
 * service queues are drained before the exit, so later drains count only what the exit caused.
 */
package com.valvolio.wps.ui;

import static com.valvolio.testutil.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import com.valvolio.connect.packet.proxy3g.InternetService;
import com.valvolio.connect.webserver.NetworkService;
import com.valvolio.wps.activity.RealMainActivity;
import com.valvolio.wps.R;
import com.valvolio.wps.service.SendAccountDataToService;
import com.valvolio.wps.util.ServiceController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Back on the main screen asks to exit; yes stops the services. */
@RunWith(RobolectricTestRunner.class)
public class ExitAppTest {

	@After
	public void closeScreens() {
		closeMain();
	}

	/**
	 * Empties the shadow application's queue of started or stopped service intents and returns
	 * their class names in queue order; each call consumes the queue, so a later call sees only
	 * newer intents.
	 */
	static List<String> drain(boolean started) {
		List<String> names = new ArrayList<String>();
		Intent intent;
		while ((intent = started ? shadowOf(app()).getNextStartedService()
				: shadowOf(app()).getNextStoppedService()) != null) {
			names.add(intent.getComponent().getClassName());
		}
		return names;
	}

	@Test
	public void yesOnTheExitQuestionStopsTheServicesAndSendsTheAccountData() throws Exception {
		onWifi();
		ActivityController<RealMainActivity> controller = startMain();
		RealMainActivity main = controller.get();
		ServiceController.startInternetService(main);
		// Discards the InternetService start and any startup starts, so the later drain(true)
		// holds only what the exit started.
		drain(true);

		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertTrue(latestDialog().isShowing());
		// Confirms the question; the activity only marks itself as finishing.
		tapDialogButton(R.id.cb);
		assertTrue(main.isFinishing());
		// The controller drives pause, stop and destroy by hand so the shutdown work in those
		// callbacks runs before the queues are read.
		controller.pause().stop().destroy();
		idle();

		assertTrue(drain(true).contains(SendAccountDataToService.class.getName()));
		List<String> stopped = drain(false);
		assertTrue(stopped.contains(NetworkService.class.getName()));
		assertTrue(stopped.contains(InternetService.class.getName()));
		assertFalse(ServiceController.isNetworkRunning());
	}
}
