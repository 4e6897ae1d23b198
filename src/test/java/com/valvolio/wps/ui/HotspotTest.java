/*
 * Opens the hotspot screen from the main menu and walks it through AP state changes, checking the
 * panel, the SSID and password fields, and the button label. Each state is both set on the
 * WifiManager and broadcast, so the screen sees one value whichever it reads. A second test checks
 * that back with the hotspot state set asks a question instead of closing.
 */
package com.valvolio.wps.ui;

import static com.valvolio.testutil.AppTestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.R;
import com.valvolio.wps.activity.RealMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The hotspot state, its start and stop, and the AP states that drive it. */
@RunWith(RobolectricTestRunner.class)
public class HotspotTest {

	@After
	public void closeScreens() {
		closeMain();
	}

	/**
	 * Sets the AP state the WifiManager reports, then broadcasts the same state in the wifi_state
	 * extra; idle lets the receiver run before the caller checks the screen.
	 */
	static void apState(int state) throws Exception {
		setWifiApState(state);
		app().sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", state));
		idle();
	}

	@Test
	public void theApStatesDriveTheHotspotScreen() throws Exception {
		onWifi();
		// The password stored here is what the password field must show once the state broadcast
		// arrives.
		MydroidApp.getSettings().setWifiPassword("secret12");
		RealMainActivity main = startMain().get();
		MainMenuTest.tapMenu(main, R.string.d7);
		assertEquals(View.VISIBLE, main.findViewById(R.id.ea).getVisibility());
		Button button = (Button) main.findViewById(R.id.eg);
		assertEquals(main.getString(R.string.dh), button.getText().toString());

		button.performClick(); // this host's WifiManager cannot switch the AP: the failure state
		idle();
		EditText ssid = (EditText) main.findViewById(R.id.cp);
		// Even after the failed start the SSID field shows the g6 label with WPSAP, while the
		// password field stays empty.
		assertEquals(main.getString(R.string.g6) + " : WPSAP", ssid.getText().toString());
		assertEquals("", ((EditText) main.findViewById(R.id.ed)).getText().toString());

		// State 13 is the one that shows the eb panel, fills in the password with the g7 label and
		// turns the button label to b0.
		apState(13);
		assertEquals(View.VISIBLE, main.findViewById(R.id.eb).getVisibility());
		assertEquals(main.getString(R.string.g6) + " : WPSAP", ssid.getText().toString());
		assertEquals(main.getString(R.string.g7) + " : secret12",
				((EditText) main.findViewById(R.id.ed)).getText().toString());
		assertFalse(latestDialog().isShowing());
		assertEquals(main.getString(R.string.b0), button.getText().toString());

		button.performClick();
		// After the second click, state 11 brings back the dx view and hides e_.
		apState(11);
		assertEquals(View.VISIBLE, main.findViewById(R.id.dx).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.e_).getVisibility());
	}

	@Test
	public void backWithTheHotspotOnAsksAndKeepsTheScreen() throws Exception {
		onWifi();
		RealMainActivity main = startMain().get();
		apState(13);
		// Both halves of the key press are sent; with state 13 set, the screen answers with a
		// dialog and does not finish.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(latestDialog().isShowing());
		assertFalse(main.isFinishing());
	}
}
