/*
 * Sends push messages to the app as the push client does: a JPush ACTION_MESSAGE_RECEIVED
 * broadcast whose message extra holds a JSON object. A Message push must post one notification,
 * and tap fires its content intent. After the tap, a pushclick with the message Id must reach the
 * ApiServer, and the link must open in a viewer, or the main screen must open if there is no link.
 * A StartPage push must store a splash and download its image. openLink and the redirects helper
 * check how links behind redirects or on the store are opened.
 */
package com.valvolio.wps.misc;

import static com.valvolio.testutil.AccountApiSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.sun.net.httpserver.HttpServer;
import com.valvolio.stub.api.ApiServer;
import com.valvolio.testutil.AccountApiSupport;
import com.valvolio.testutil.PhoneTestSupport;
import com.valvolio.wps.activity.RealMainActivity;
import com.valvolio.wps.stats.splash.SplashDao;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push messages reach the app through the push client's broadcast. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
	private ApiServer api;
	private Application app;
	private NotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		api = AccountApiSupport.startApi();
		app = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@After
	public void tearDown() {
		api.stop();
	}

	private void push(JSONObject message) {
		Intent intent = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED);
		// setPackage limits delivery to the app's own receivers, and the category carries the
		// package name as well.
		intent.addCategory(app.getPackageName());
		intent.setPackage(app.getPackageName());
		intent.putExtra(JPushInterface.EXTRA_MESSAGE, message.toString());
		app.sendBroadcast(intent);
	}

	private Notification tap(String title) throws Exception {
		// Exactly one notification is expected. Its title is read from EXTRA_TITLE, and its
		// PendingIntent is sent as a tap would send it.
		waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals(title, shown.extras.getString(Notification.EXTRA_TITLE));
		shown.contentIntent.send();
		return shown;
	}

	@Test
	public void messageIsShownAndItsTapOpensTheLinkAndIsReported() throws Exception {
		// The link points at a /news path on the running ApiServer, so it resolves to a local
		// server.
		String link = "http://127.0.0.1:" + api.getPort() + "/news";
		push(new JSONObject().put("Type", "Message").put("Title", "New version").put("Content", "Try it")
				.put("Link", link).put("Id", "m42").put("Open", 1));

		tap("New version");

		waitFor(() -> api.received("pushclick").size() == 1);
		assertEquals("m42", api.received("pushclick").get(0).getString("Id"));
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		// The opened intent must be ACTION_VIEW with the link, unchanged, as its data.
		assertEquals(link, opened.getDataString());
	}

	@Test
	public void messageWithoutLinkOpensTheMainScreen() throws Exception {
		// An empty Link with Open 0 must fall back to RealMainActivity, and the pushclick must
		// still be reported.
		push(new JSONObject().put("Type", "Message").put("Title", "Hello").put("Content", "Welcome back")
				.put("Link", "").put("Id", "m43").put("Open", 0));

		tap("Hello");

		waitFor(() -> api.received("pushclick").size() == 1);
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(RealMainActivity.class.getName(), opened.getComponent().getClassName());
	}

	@Test
	public void startPageStoresTheSplashAndDownloadsItsImage() throws Exception {
		// 3000 bytes of a repeating pattern in which each byte is its index cast to byte, so
		// values run 0 to 255 and wrap (index 300 holds 44). A byte-for-byte compare then catches
		// truncation or reordering.
		final byte[] image = new byte[3000];
		for (int i = 0; i < image.length; i++)
			image[i] = (byte) i;
		// A second HttpServer on a free loopback port serves the image at /splash1.jpg with its
		// exact length.
		HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		images.createContext("/splash1.jpg", ex -> {
			ex.sendResponseHeaders(200, image.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(image);
			}
		});
		images.start();
		try {
			long now = System.currentTimeMillis();
			// The splash is valid from one second ago to 3,600,000 ms (one hour) ahead, so a
			// lookup at the current time falls inside the window.
			JSONObject splash = new JSONObject().put("Id", 7)
					.put("Img", "http://127.0.0.1:" + images.getAddress().getPort() + "/splash1.jpg")
					.put("Start", now - 1000).put("End", now + 3600000);
			push(new JSONObject().put("Type", "StartPage").put("Data", new JSONArray().put(splash)));

			final SplashDao splashes = new SplashDao(app);
			// The test waits until findSavePath gives a path for the current time, then compares
			// that file's bytes with the served image.
			waitFor(() -> splashes.findSavePath(System.currentTimeMillis()) != null);
			String saved = splashes.findSavePath(System.currentTimeMillis());
			assertNotNull(saved);
			assertArrayEquals(image, Files.readAllBytes(Paths.get(saved)));
		} finally {
			// The image server is stopped in finally, so a failed check does not leave it bound.
			images.stop(0);
		}
	}

	/**
	 * Serves redirects on a loopback port. /go answers 302 with the relative Location /news. /loop
	 * answers 302 back to its own absolute URL for the first 99 requests and to /escaped on the
	 * 100th. Any other path answers 200. A length of -1 means no body is sent.
	 */
	private HttpServer redirects() throws Exception {
		HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The counter is shared by all requests to this server, so the escape is reached only on
		// the hundredth visit to /loop.
		final java.util.concurrent.atomic.AtomicInteger loops = new java.util.concurrent.atomic.AtomicInteger();
		site.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			if (path.equals("/go"))
				ex.getResponseHeaders().set("Location", "/news");
			if (path.equals("/loop"))
				ex.getResponseHeaders().set("Location",
						loops.incrementAndGet() < 100 ? "http://127.0.0.1:" + site.getAddress().getPort() + "/loop" : "/escaped");
			ex.sendResponseHeaders(ex.getResponseHeaders().containsKey("Location") ? 302 : 200, -1);
			ex.close();
		});
		site.start();
		return site;
	}

	/**
	 * Pushes a message with the given link and Open 1, taps it, waits for the pushclick report and
	 * returns the activity intent started after it.
	 */
	private Intent openLink(String link) throws Exception {
		push(new JSONObject().put("Type", "Message").put("Title", "Link").put("Content", "Open it")
				.put("Link", link).put("Id", "m44").put("Open", 1));
		tap("Link");
		waitFor(() -> api.received("pushclick").size() == 1);
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void aRelativeRedirectIsFollowed() throws Exception {
		HttpServer site = redirects();
		try {
			String base = "http://127.0.0.1:" + site.getAddress().getPort();
			// The relative Location /news must be resolved against the host of /go, giving the
			// same base followed by /news.
			assertEquals(base + "/news", openLink(base + "/go").getDataString());
		} finally {
			site.stop(0);
		}
	}

	@Test
	public void aRedirectLoopEnds() throws Exception {
		HttpServer site = redirects();
		try {
			String loop = "http://127.0.0.1:" + site.getAddress().getPort() + "/loop";
			// The test expects the opened link to still be the /loop URL, so the chain must be cut
			// off before the hundredth hop leads to /escaped.
			assertEquals(loop, openLink(loop).getDataString());
		} finally {
			site.stop(0);
		}
	}

	@Test
	public void aStoreLinkThatIsNoDetailsPageOpensInTheStore() throws Exception {
		// With the store package installed, a store link that is not an app details page must open
		// in the store app: the intent's package is set to the store and the link is left as it
		// is.
		PhoneTestSupport.install("com.android.vending", "Play Store");
		String link = "https://play.google.com/store/apps/developer?id=Valvolio";
		Intent opened = openLink(link);
		assertEquals("com.android.vending", opened.getPackage());
		assertEquals(link, opened.getDataString());
	}
}
