package com.valvolio.wps.ui;

import static com.valvolio.testutil.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListView;

import com.valvolio.connect.webserver.NetworkService;
import com.valvolio.connect.webserver.session.ServerConfig;
import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.R;
import com.valvolio.wps.activity.RealMainActivity;
import com.valvolio.wps.settings.HttpSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.net.ServerSocket;
import java.net.Socket;

/** Issue 6 job 3: the settings screen stores its options and the server uses them on its next start. */
@RunWith(RobolectricTestRunner.class)
public class HttpSettingsTest {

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
		onWifi();
		RealMainActivity main = startMain().get();
		MainMenuTest.tapMenu(main, R.string.eh);
		Intent open = shadowOf(main).getNextStartedActivity();
		HttpSetting settings = Robolectric.buildActivity(HttpSetting.class, open).setup().get();

		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		tapPreference(settings, "WpsHttpPort");
		((EditText) latestDialog().findViewById(R.id.cp)).setText("" + port);
		tapDialogButton(R.id.cb);
		boolean https = ServerConfig.getInstance(app()).isLoginRequired();
		boolean wakeLock = MydroidApp.getSettings().isWakelock();
		boolean hidden = MydroidApp.getInstance().showHiddenFiles();
		tapPreference(settings, "UseHttps");
		tapPreference(settings, "Wakelock");
		tapPreference(settings, "ShowHiddenDirs");

		assertEquals("" + port, settings.findPreference("WpsHttpPort").getSummary().toString());
		assertEquals(!https, ServerConfig.getInstance(app()).isLoginRequired());
		assertEquals(!wakeLock, MydroidApp.getSettings().isWakelock());
		assertEquals(!hidden, MydroidApp.getInstance().showHiddenFiles());

		tapPreference(settings, "UseHttps"); // back to plain HTTP for the connection below
		com.valvolio.wps.util.ServiceController.stopNetworkService(app());
		com.valvolio.wps.util.ServiceController.startNetworkService(app());
		assertEquals(!wakeLock, MydroidApp.getWakeLock().isHeld());
		ServiceController<NetworkService> server = Robolectric.buildService(NetworkService.class).create();
		try (Socket browser = new Socket("127.0.0.1", port)) {
			assertTrue(browser.isConnected());
		} finally {
			server.destroy();
		}
	}
}
