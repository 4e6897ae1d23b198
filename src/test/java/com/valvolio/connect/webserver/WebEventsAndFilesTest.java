/*
 * Tests the local web server on three fronts. A statistics post adds one to the StatsReporter
 * counter for its opeaid. The language script redirects to an asset that is served byte for byte.
 * A pending msg poll receives CLOSE when the phone's user confirms a disconnect. The poll runs on
 * its own thread, and thread stacks are scanned to tell when it is waiting before the dialog is
 * tapped.
 */
package com.valvolio.connect.webserver;

import static com.valvolio.testutil.AppTestSupport.tapDialogButton;
import static com.valvolio.testutil.WebTestSupport.*;
import static org.junit.Assert.*;

import com.valvolio.StatsReporter;
import com.valvolio.testutil.AppTestSupport;
import com.valvolio.wps.R;
import com.valvolio.wps.activity.RealMainActivity;

import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The event poll, the operation counter, the language file and the UI files. */
@RunWith(RobolectricTestRunner.class)
public class WebEventsAndFilesTest {

	@After
	public void tearDown() {
		stopServer();
	}

	/**
	 * Reads an app asset as UTF-8 text so that served files can be compared with it.
	 */
	private static String asset(String path) throws Exception {
		try (InputStream in = AppTestSupport.app().getAssets().open(path)) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/**
	 * True while any thread is inside joinPendingPaths. It is used so the confirm button is tapped
	 * only once the msg poll is waiting.
	 */
	private static boolean polling() {
		return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack)
				.anyMatch(frame -> frame.getMethodName().equals("joinPendingPaths")));
	}

	@Test
	public void pollGetsThePhonesCloseAndTheServerSendsCountsAndFiles() throws Exception {
		RealMainActivity main = startServer();
		String session = login();

		// The counter for 77 may be absent, which counts as zero, and one post must add exactly
		// one.
		Integer before = StatsReporter.getStats().get(77);
		post("/webapps/statistics", "{\"opeaid\":77}", session);
		assertEquals((before == null ? 0 : before) + 1, (int) StatsReporter.getStats().get(77));

		Reply lang = get("/lang.js");
		assertEquals(302, lang.code);
		// Location may be absolute, so the path is cut from /wps/lang/ on. Without its leading
		// slash it is the asset path, as /wps/lang/x.js becomes wps/lang/x.js.
		String langPath = lang.header("Location").substring(lang.header("Location").indexOf("/wps/lang/"));
		assertEquals(asset(langPath.substring(1)), get(langPath).body);
		// assetslogin with path /lang.js must return the same language file.
		assertEquals(asset(langPath.substring(1)), get("/webapps/assetslogin?path=/lang.js").body);
		assertEquals(asset("wps/Xplorer.html"), get("/wps/Xplorer.html").body);

		assertEquals(200, post("/webapps/explorer", "{\"type\":\"totalcapacity\"}", session).code);
		// Runs pending main-looper work before the disconnect button is pressed.
		idle();
		main.findViewById(R.id.e9).performClick(); // disconnect; asks to confirm
		ExecutorService browser = Executors.newSingleThreadExecutor();
		Future<Reply> poll = browser.submit(() -> post("/webapps/msg", "{\"UUID\":\"u1\"}", session));
		waitFor(WebEventsAndFilesTest::polling);
		// Confirming the dialog ends the waiting poll, whose reply carries CLOSE and the UUID it
		// was sent with.
		tapDialogButton(R.id.cb);
		JSONObject events = poll.get(30, TimeUnit.SECONDS).json();
		browser.shutdown();
		assertEquals("CLOSE", events.getString("Data"));
		assertEquals("u1", events.getString("UUID"));
	}

	@Test
	public void explorerPostWithoutCommandGetsNoEarlierReply() throws Exception {
		startServer();
		String session = login();
		assertEquals(200, post("/webapps/explorer", "{\"type\":\"totalcapacity\"}", session).code);
		// An explorer POST with an empty body answers 500, even after an earlier successful
		// request on the same session.
		assertEquals(500, request("POST", "/webapps/explorer", "", session).code);
	}
}
