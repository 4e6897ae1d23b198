/*
 * Starts the main activity once with a simulated Wi-Fi connection and once with no network, then
 * checks which views the main screen shows in each case. Views are reached through resource ids,
 * and the expected labels come from the app's own string resources rather than literals.
 */
package com.valvolio.wps.ui;

import static com.valvolio.testutil.AppTestSupport.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.R;
import com.valvolio.wps.activity.RealMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app starts and shows its main screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	/**
	 * Runs after each test and pairs with the startMain call inside it.
	 */
	@After
	public void closeScreens() {
		closeMain();
	}

	@Test
	public void onWifiTheMainScreenShowsTheAddressAndTheScanButton() throws Exception {
		// The network state is set before the activity is built, so creation already sees Wi-Fi.
		onWifi();
		RealMainActivity main = startMain().get();

		assertTrue(app() instanceof MydroidApp);
		// The activity registers itself as the single instance that getInstance returns.
		assertSame(main, RealMainActivity.getInstance());
		assertEquals(View.VISIBLE, main.findViewById(R.id.dm).getVisibility());
		assertNotNull(main.findViewById(R.id.gp));
		assertNotNull(main.findViewById(R.id.go));
		assertEquals(View.VISIBLE, main.findViewById(R.id.dx).getVisibility());
		EditText address = (EditText) main.findViewById(R.id.dz);
		assertEquals(View.VISIBLE, address.getVisibility());
		// Only a non-empty address is required, not a particular value.
		assertTrue(address.getText().length() > 0);
		Button scan = (Button) main.findViewById(R.id.e9);
		assertEquals(main.getString(R.string.e9), scan.getText().toString());
		assertTrue(scan.isEnabled());
		// SSID is the network name set by onWifi, and the status line must mention it.
		assertTrue(((TextView) main.findViewById(R.id.ds)).getText().toString().contains(SSID));
	}

	@Test
	public void withNoNetworkTheMainScreenShowsTheNoNetworkState() {
		offline();
		RealMainActivity main = startMain().get();

		assertEquals(View.VISIBLE, main.findViewById(R.id.dv).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.dx).getVisibility());
		// Offline, the scan button's label becomes string ee and the status line shows d5 in place
		// of the SSID.
		assertEquals(main.getString(R.string.ee), ((Button) main.findViewById(R.id.e9)).getText().toString());
		assertEquals(main.getString(R.string.d5), ((TextView) main.findViewById(R.id.ds)).getText().toString());
	}
}
