package com.valvolio.testutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.valvolio.connect.packet.proxy3g.InternetService;
import com.valvolio.connect.webserver.session.AuthState;
import com.valvolio.stub.relay.RelayServer;
import com.valvolio.wps.MydroidApp;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

/**
 * The relay stand-in on free ports with the app's relay link joined to it, and a browser on the
 * stand-in's HTTP port.
 */
public final class RelayTestSupport {

	public static final String SCANNED_SESSION = "scanned-session-1";

	public RelayServer relay;
	public ServiceController<InternetService> service;

	/** Starts the stand-in, stores a relay token, and starts the link as sign-in does. */
	public static RelayTestSupport startLink() throws Exception {
		RelayTestSupport s = new RelayTestSupport();
		s.relay = RelayServer.start(0, 0);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(InternetService.RELAY_ADDRESS, "127.0.0.1:" + s.relay.getPhonePort()).commit();
		MydroidApp.getSettings().saveWpsAccount("bob@example.com", "Bob", "relay-token-1", 0);
		MydroidApp.sharedData.clear();
		AuthState.reset();
		com.valvolio.wps.util.ServiceController.startInternetService(app);
		Intent started = shadowOf(app).getNextStartedService();
		s.service = Robolectric.buildService(InternetService.class, started).create().startCommand(0, 1);
		waitFor(() -> s.relay.isPhoneConnected());
		return s;
	}

	/** Ends the link and the stand-in, and logs the browser out. */
	public void stop() throws IOException {
		service.destroy();
		relay.stop();
		AuthState.reset();
		AuthState.username = null;
	}

	/**
	 * Logs the browser in as after a cloud QR scan: password login with the scanned session, then
	 * /login.html; returns the SessionID cookie's value.
	 */
	public String login() throws Exception {
		AuthState.username = SCANNED_SESSION;
		assertEquals("success", post("/webapps/login", null, new JSONObject().put("pwd", SCANNED_SESSION))
				.getString("status"));
		HttpURLConnection c = open("GET", "/login.html?session=" + SCANNED_SESSION + "&lang=en-us", null);
		assertEquals(301, c.getResponseCode());
		// the cookie as the browser keeps it and sends it back
		String cookie = c.getHeaderField("Set-Cookie").split(";")[0];
		assertTrue(cookie, cookie.startsWith("SessionID=") && cookie.contains(SCANNED_SESSION));
		return cookie.substring("SessionID=".length());
	}

	public HttpURLConnection open(String method, String path, String session) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + relay.getHttpPort() + path)
				.openConnection();
		c.setInstanceFollowRedirects(false);
		c.setRequestMethod(method);
		c.setReadTimeout(30000);
		if (session != null) {
			c.setRequestProperty("Cookie", "SessionID=" + session);
		}
		return c;
	}

	/** Posts Msg=<json> as the web page does and parses the answer. */
	public JSONObject post(String path, String session, JSONObject msg) throws Exception {
		HttpURLConnection c = open("POST", path, session);
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = c.getOutputStream();
		out.write(("Msg=" + URLEncoder.encode(msg.toString(), "UTF-8")).getBytes("UTF-8"));
		out.close();
		return new JSONObject(new String(read(c), "UTF-8"));
	}

	public static byte[] read(HttpURLConnection c) throws IOException {
		InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) != -1;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(50);
		}
	}
}
