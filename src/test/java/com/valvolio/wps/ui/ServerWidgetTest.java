package com.valvolio.wps.ui;

import static com.valvolio.testutil.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.TextView;

import com.valvolio.connect.webserver.NetworkService;
import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.R;
import com.valvolio.wps.widget.WpsAppWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.net.ServerSocket;

/** Issue 6 job 8: the widget shows the server's state and address, and its button starts and stops it. */
@RunWith(RobolectricTestRunner.class)
public class ServerWidgetTest {

	@Test
	public void theButtonStartsAndStopsTheServerAndTheTextFollows() throws Exception {
		onWifi();
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		MydroidApp.getSettings().setHttpPort("" + port);
		AppWidgetManager widgets = AppWidgetManager.getInstance(app());
		int id = shadowOf(widgets).createWidget(WpsAppWidget.class, R.layout.a0);
		assertTrue(text(widgets, id).contains(SSID));

		shadowOf(widgets).getViewFor(id).findViewById(R.id.bx).performClick();
		idle();
		Intent start = shadowOf(app()).getNextStartedService();
		assertEquals(NetworkService.class.getName(), start.getComponent().getClassName());
		ServiceController<NetworkService> server = Robolectric.buildService(NetworkService.class, start).create();
		try {
			idle();
			assertEquals("http://127.0.0.1:" + port, text(widgets, id));

			shadowOf(widgets).getViewFor(id).findViewById(R.id.bx).performClick();
			idle();
			assertEquals(NetworkService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
			assertTrue(text(widgets, id).contains(SSID));
		} finally {
			server.destroy();
		}
	}

	static String text(AppWidgetManager widgets, int id) {
		return ((TextView) shadowOf(widgets).getViewFor(id).findViewById(R.id.c0)).getText().toString();
	}
}
