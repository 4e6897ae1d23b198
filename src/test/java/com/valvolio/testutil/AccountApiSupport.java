/*
 * Helpers for tests that talk to ApiServer. startApi starts it on a port the system picks, stores
 * its address as the api_server setting with no backup, and grants READ_PHONE_STATE. waitFor idles
 * the main looper while polling a condition. post sends JSON straight to /api/<name> and parses
 * the JSON reply.
 */
package com.valvolio.testutil;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.valvolio.stub.api.ApiServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Starts the API stand-in on a free port and points the app's API address setting at it. */
public class AccountApiSupport {

	public static ApiServer startApi() throws Exception {
		// Port 0 lets the system pick a free port, which getPort reports back.
		ApiServer api = ApiServer.start(0);
		setServers("http://127.0.0.1:" + api.getPort(), null);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		return api;
	}

	/**
	 * Both addresses go in one commit; putString with null removes the key, so a null backup
	 * leaves no backup address stored.
	 */
	public static void setServers(String primary, String backup) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("api_server", primary).putString("api_server_backup", backup).commit();
	}

	/** Idles the main looper until the condition holds, at most 15 s. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Each pass idles the main looper before checking the condition, so posted work gets to
		// run. Polling every 20 ms, the test fails once 15 s have passed.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		fail("condition not met in time");
	}

	/** Posts straight to the stand-in, as the app would. */
	public static JSONObject post(ApiServer api, String name, JSONObject body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + api.getPort() + "/api/" + name).openConnection();
		// Enabling output turns the request into a POST; no content type is set, and the body is
		// the JSON text in UTF-8.
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}
}
