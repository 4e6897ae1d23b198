/*
 * Creates the app's home-screen widget under a shadow AppWidgetManager and taps its button twice,
 * starting and then stopping the web server. The widget text must show the SSID while the server
 * is stopped and the server's address while it runs. The nested shadow routes provider-wide
 * updates to each widget id, so each check can read the views for its widget id.
 */
package com.valvolio.wps.ui;

import static com.valvolio.testutil.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.valvolio.testutil.WebTestSupport;
import com.valvolio.wps.R;
import com.valvolio.wps.widget.WpsAppWidget;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The widget shows the server's state and address, and its button starts and stops it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerWidgetTest.WidgetHost.class)
public class ServerWidgetTest {

	/** The home screen's part: views the app sends for its provider go to each of its widgets. */
	@Implements(AppWidgetManager.class)
	public static class WidgetHost extends ShadowAppWidgetManager {
		/**
		 * Sends the provider-wide update through the per-id overload for every widget id of that
		 * provider, so getViewFor(id) sees the new views.
		 */
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	@After
	public void tearDown() {
		WebTestSupport.stopServer();
	}

	/**
	 * Reads the text view c0 from the views last set for this widget id.
	 */
	static String text(AppWidgetManager widgets, int id) {
		return ((TextView) shadowOf(widgets).getViewFor(id).findViewById(R.id.c0)).getText().toString();
	}

	/**
	 * Clicks the bx button in the views last set for this widget id and lets its work run.
	 */
	static void tapButton(AppWidgetManager widgets, int id) {
		shadowOf(widgets).getViewFor(id).findViewById(R.id.bx).performClick();
		idle();
	}

	@Test
	public void theButtonStartsAndStopsTheServerAndTheTextFollows() throws Exception {
		onWifi();
		// A free port is stored before the widget exists, so the server it starts listens on a
		// known port.
		WebTestSupport.setPref("WpsHttpPort", "" + WebTestSupport.freePort());
		AppWidgetManager widgets = AppWidgetManager.getInstance(app());
		int id = shadowOf(widgets).createWidget(WpsAppWidget.class, R.layout.a0);
		idle();
		assertTrue(text(widgets, id), text(widgets, id).contains(SSID));

		tapButton(widgets, id);
		// The tap only requests the service start; startRequestedService carries it out and sets
		// WebTestSupport.port.
		WebTestSupport.startRequestedService();
		assertEquals("http://127.0.0.1:" + WebTestSupport.port, text(widgets, id));

		tapButton(widgets, id);
		// The second tap must request a stop, after which the text goes back to the SSID line.
		assertTrue(WebTestSupport.stopRequestedService());
		assertTrue(text(widgets, id), text(widgets, id).contains(SSID));
	}
}
