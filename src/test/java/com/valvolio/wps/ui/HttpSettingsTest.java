/*
 * Opens the settings activity from the main menu and changes its options: the HTTP port through
 * its dialog, and HTTPS, the wake lock and hidden files by tapping their rows. It then checks that
 * the stored values changed. Finally the network service is stopped and started again, and the
 * server must come up on the new port with the wake lock matching the toggled setting.
 */
package com.valvolio.wps.ui;

import static com.valvolio.testutil.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListView;

import com.valvolio.connect.webserver.session.ServerConfig;
import com.valvolio.testutil.WebTestSupport;
import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.R;
import com.valvolio.wps.activity.RealMainActivity;
import com.valvolio.wps.settings.HttpSetting;
import com.valvolio.wps.util.ServiceController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings screen stores its options and the server uses them on its next start. */
@RunWith(RobolectricTestRunner.class)
public class HttpSettingsTest {

	/**
	 * Runs after each test and pairs with the startServer call inside it.
	 */
	@After
	public void tearDown() {
		WebTestSupport.stopServer();
	}

	/**
	 * Finds the list row whose adapter item is the very Preference object under this key and taps
	 * it; the test fails if no row holds it.
	 */
	static void tapPreference(HttpSetting screen, String key) {
		Preference preference = screen.findPreference(key);
		ListView list = screen.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == preference) {
				tapListItem(list, i);
				return;
			}
		}
		fail("no preference " + key);
	}

	@Test
	public void changedOptionsAreStoredAndUsedOnTheServersNextStart() throws Exception {
		RealMainActivity main = WebTestSupport.startServer();
		MainMenuTest.tapMenu(main, R.string.eh);
		// The menu tap only records the started intent; the settings activity is built from that
		// intent here.
		HttpSetting settings = Robolectric.buildActivity(HttpSetting.class, shadowOf(main).getNextStartedActivity())
				.setup().get();

		int port = WebTestSupport.freePort();
		tapPreference(settings, "WpsHttpPort");
		((EditText) latestDialog().findViewById(R.id.cp)).setText("" + port);
		tapDialogButton(R.id.cb);
		// Current values are read before toggling, so the checks hold whichever default each
		// option starts with.
		boolean https = ServerConfig.getInstance(app()).isUseHttps();
		boolean wakeLock = MydroidApp.getSettings().isWakelock();
		boolean hidden = MydroidApp.getInstance().showHiddenFiles();
		tapPreference(settings, "UseHttps");
		tapPreference(settings, "Wakelock");
		tapPreference(settings, "ShowHiddenDirs");

		// The port row's summary shows the stored port as text.
		assertEquals("" + port, settings.findPreference("WpsHttpPort").getSummary().toString());
		assertEquals(!https, ServerConfig.getInstance(app()).isUseHttps());
		assertEquals(!hidden, MydroidApp.getInstance().showHiddenFiles());

		tapPreference(settings, "UseHttps"); // back to plain HTTP for the check below
		// Stop and start are only requests; the WebTestSupport calls carry them out, and the
		// restarted server must report the port typed in.
		ServiceController.stopNetworkService(app());
		assertTrue(WebTestSupport.stopRequestedService());
		ServiceController.startNetworkService(app());
		WebTestSupport.startRequestedService();
		assertEquals(port, WebTestSupport.port);
		// The wake lock must be held exactly when the toggled setting is on.
		assertEquals(!wakeLock, MydroidApp.getWakeLock().isHeld());
	}
}
