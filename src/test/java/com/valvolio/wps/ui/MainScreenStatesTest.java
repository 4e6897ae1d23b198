/*
 * Checks two state switches on the main screen. A browser request through the relay link turns it
 * to the connected state, and confirming disconnect clears the token and queues a close message.
 * With no network, the button opens the Wi-Fi settings, and a later connectivity broadcast
 * switches the screen to its Wi-Fi state.
 */
package com.valvolio.wps.ui;

import static com.valvolio.testutil.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;

import com.valvolio.connect.webserver.session.AuthState;
import com.valvolio.testutil.RelayTestSupport;
import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.R;
import com.valvolio.wps.activity.RealMainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main screen's states and what switches them. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenStatesTest {

	/**
	 * Set only by the first test; the teardown stops it when present.
	 */
	private RelayTestSupport relay;

	/**
	 * Closes the main activity, and then the relay if one was started.
	 */
	@After
	public void closeScreens() throws Exception {
		closeMain();
		if (relay != null) {
			relay.stop();
		}
	}

	@Test
	public void aConnectedBrowserShowsTheTimerAndDisconnectTellsItClose() throws Exception {
		onWifi();
		RealMainActivity main = startMain().get();
		relay = RelayTestSupport.startLink();
		String session = relay.login(); // a browser through the relay link opens the phone's storage
		// A totalcapacity request through the relay is enough activity for the screen to show e1
		// and e4 and turn the button into the disconnect button.
		relay.post("/webapps/explorer", session, new JSONObject().put("type", "totalcapacity"));
		idle();
		assertEquals(View.VISIBLE, main.findViewById(R.id.e1).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.e4).getVisibility());
		Button disconnect = (Button) main.findViewById(R.id.e9);
		assertEquals(main.getString(R.string.aq), disconnect.getText().toString());

		disconnect.performClick();
		// After confirming, the token is cleared and CLOSE is queued in MydroidApp.pending, and
		// the screen returns to the dx state.
		tapDialogButton(R.id.cb);
		assertTrue(AuthState.hasNoToken());
		assertTrue(MydroidApp.pending.contains("CLOSE"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.dx).getVisibility());
	}

	@Test
	public void noNetworkButtonOpensSettingsAndAConnectivityChangeSwitchesState() throws Exception {
		offline();
		RealMainActivity main = startMain().get();
		main.findViewById(R.id.e9).performClick();
		// The third item of the no-network dialog opens the system Wi-Fi settings.
		tapDialogItem(2);
		assertEquals("android.settings.WIFI_SETTINGS", shadowOf(main).getNextStartedActivity().getAction());

		// The shadow network is switched first, then the broadcast prompts the app to look again;
		// idle lets its receiver run.
		onWifi();
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals(View.GONE, main.findViewById(R.id.dv).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.dx).getVisibility());
	}
}
