package com.valvolio.testutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.valvolio.connect.webserver.NetworkService;
import com.valvolio.connect.webserver.session.AuthState;
import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.R;
import com.valvolio.wps.activity.AcceptActivity;
import com.valvolio.wps.activity.RealMainActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Runs the web server as the app does and talks HTTP to it on 127.0.0.1, as the PC browser would.
 *
 * Robolectric records startService/stopService instead of running them, so this class plays the
 * system's part: it creates the NetworkService the app asked for ({@link #startRequestedService})
 * and destroys it once the app asked it to stop ({@link #stopRequestedService}).
 *
 * Typical use: {@code startServer()} in a test, {@code stopServer()} in an @After method;
 * {@code get/post} for requests; {@code login()} for a browser the phone has accepted.
 *
 * Requests use keep-alive connections as browsers do: on a connection the client closes after one
 * request, TJWS closes the socket when a servlet closes the request stream (CommonUtils.readStream
 * does), so a POST there gets no reply. To restart a server, pick a new port (setPref) first.
 */
public final class WebTestSupport {

	/** The HTTP port of the running server; 0 when none. */
	public static int port;
	private static ActivityController<RealMainActivity> main;
	private static ServiceController<NetworkService> service;
	private static final Pattern UUID_PATTERN = Pattern.compile(
			"[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");

	private WebTestSupport() {
	}

	/** One HTTP reply. */
	public static class Reply {
		public int code;
		public String body;
		public byte[] bytes;
		public HttpURLConnection connection;

		public String header(String name) {
			return connection.getHeaderField(name);
		}

		/** Every value of a header sent more than once (TJWS sends names in lower case). */
		public List<String> headers(String name) {
			List<String> values = new ArrayList<String>();
			for (Map.Entry<String, List<String>> e : connection.getHeaderFields().entrySet())
				if (name.equalsIgnoreCase(e.getKey()))
					values.addAll(e.getValue());
			return values;
		}

		public JSONObject json() throws Exception {
			return new JSONObject(body);
		}
	}

	/** A free port on this machine. */
	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** On Wi-Fi with the HTTP port set to a free one: starts the main screen and its server. */
	public static RealMainActivity startServer() throws Exception {
		// A test that did not stop its server leaves the app's "started" record behind.
		com.valvolio.wps.util.ServiceController.stopNetworkService(AppTestSupport.app());
		AppTestSupport.onWifi();
		setPref("WpsHttpPort", String.valueOf(freePort()));
		main = AppTestSupport.startMain();
		startRequestedService();
		return main.get();
	}

	public static void setPref(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(AppTestSupport.app()).edit().putString(key, value).commit();
	}

	/** Creates the NetworkService the app asked for with startService and waits until it answers. */
	public static NetworkService startRequestedService() throws Exception {
		Intent intent;
		do {
			intent = shadowOf(AppTestSupport.app()).getNextStartedService();
			if (intent == null)
				fail("the app did not start NetworkService");
		} while (!NetworkService.class.getName().equals(intent.getComponent().getClassName()));
		service = Robolectric.buildService(NetworkService.class, intent).create().startCommand(0, 1);
		port = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(AppTestSupport.app())
				.getString("WpsHttpPort", "8080"));
		waitFor(() -> answers(port));
		return service.get();
	}

	/** True if the app asked the running NetworkService to stop; then destroys it as the system would. */
	public static boolean stopRequestedService() {
		idle();
		boolean asked = service != null && shadowOf(service.get()).isStoppedBySelf();
		Intent stopped;
		while ((stopped = shadowOf(AppTestSupport.app()).getNextStoppedService()) != null) {
			asked |= NetworkService.class.getName().equals(stopped.getComponent().getClassName());
		}
		if (asked && service != null) {
			service.destroy();
			service = null;
		}
		return asked;
	}

	/** Exits the main screen as the user does (its onDestroy stops the services). */
	public static void exitMain() {
		if (main != null) {
			main.pause().stop().destroy();
			main = null;
		}
	}

	/** Ends everything a test started and clears the login state the app keeps in statics. */
	public static void stopServer() {
		exitMain();
		if (service != null) {
			service.destroy();
			service = null;
		}
		com.valvolio.wps.util.ServiceController.stopNetworkService(AppTestSupport.app());
		port = 0;
		AuthState.reset();
		RealMainActivity.sessionIds.clear();
		RealMainActivity.loginResult = -1;
		MydroidApp.pending.clear();
	}

	/** True if something accepts connections on 127.0.0.1:port. */
	public static boolean answers(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static Reply get(String path) throws Exception {
		return request("GET", path, null, null);
	}

	public static Reply get(String path, String sessionId) throws Exception {
		return request("GET", path, null, sessionId);
	}

	/** Posts json the way the UI does (body Msg=<urlencoded json>), with the SessionID cookie if given. */
	public static Reply post(String path, String json, String sessionId) throws Exception {
		return request("POST", path, "Msg=" + URLEncoder.encode(json, "UTF-8"), sessionId);
	}

	public static Reply request(String method, String path, String body, String sessionId) throws Exception {
		return send((HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection(),
				method, body, sessionId);
	}

	/** Sends on a connection the caller opened (e.g. HTTPS) and reads the whole reply. */
	public static Reply send(HttpURLConnection c, String method, String body, String sessionId) throws Exception {
		c.setInstanceFollowRedirects(false);
		c.setConnectTimeout(10000);
		c.setReadTimeout(30000);
		c.setRequestMethod(method);
		if (sessionId != null)
			c.setRequestProperty("Cookie", "SessionID=" + sessionId);
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		Reply r = new Reply();
		r.connection = c;
		r.code = c.getResponseCode();
		InputStream in = r.code < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null) {
			in.transferTo(bytes);
			in.close();
		}
		r.bytes = bytes.toByteArray();
		r.body = new String(r.bytes, StandardCharsets.UTF_8);
		return r;
	}

	/** The session id a login page carries, or null if body is no login page. */
	public static String sessionIdOf(String body) {
		Matcher m = UUID_PATTERN.matcher(body);
		return body.contains("<") && m.find() ? m.group() : null;
	}

	/**
	 * Does what the login page does with its session id: posts it to login2, which shows
	 * AcceptActivity on the phone; the phone's user taps accept or refuse. Returns login2's reply.
	 */
	public static Reply login2(final String sessionId, boolean accept) throws Exception {
		ExecutorService browser = Executors.newSingleThreadExecutor();
		try {
			Future<Reply> reply = browser.submit(new Callable<Reply>() {
				public Reply call() throws Exception {
					return post("/webapps/login2", "{\"sessionid\":\"" + sessionId + "\"}", null);
				}
			});
			Intent shown = waitForActivity(AcceptActivity.class);
			assertEquals(sessionId, shown.getStringExtra("server_session"));
			AcceptActivity dialog = Robolectric.buildActivity(AcceptActivity.class, shown).setup().get();
			dialog.findViewById(accept ? R.id.web_accept_ok : R.id.web_accept_refuse).performClick();
			assertTrue(dialog.isFinishing());
			return reply.get(30, TimeUnit.SECONDS);
		} finally {
			browser.shutdownNow();
		}
	}

	/** A browser logs in: opens "/", the phone accepts it. Returns its SessionID. */
	public static String login() throws Exception {
		String sessionId = sessionIdOf(get("/").body);
		assertEquals("success", login2(sessionId, true).json().getString("status"));
		return sessionId;
	}

	/** Waits (idling the main looper) until the app starts an activity of that class; its intent. */
	public static Intent waitForActivity(Class<?> cls) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			idle();
			Intent i = shadowOf(AppTestSupport.app()).getNextStartedActivity();
			if (i != null && i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName()))
				return i;
			if (i == null)
				Thread.sleep(20);
		}
		fail(cls.getSimpleName() + " was not started");
		return null;
	}

	/** Idles the main looper until the condition holds, at most 15 s. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		fail("condition not met in time");
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
