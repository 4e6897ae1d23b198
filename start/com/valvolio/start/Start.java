package com.valvolio.start;

import com.valvolio.testutil.PhoneTestSupport;
import com.valvolio.stub.api.ApiServer;
import com.valvolio.stub.relay.RelayServer;
import com.valvolio.testutil.FilesTestSupport;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app in its host, Robolectric: the application and the launcher activity on Wi-Fi
 * (or with no network), every activity and service the app starts, the main looper, the device's
 * providers, and beside it the stand-ins of the app's web API and relay server. It prints the front screen's texts
 * when they change and reads commands from standard input, one a line:
 * an id name taps that view (or the text of a menu row taps that row), "id text..." types into that field, "back" presses back,
 * "show" prints the screen again, "launch" opens the app from the launcher again. Each toast prints
 * as "toast: text". It runs until stopped (Ctrl-C or end of input).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	public static void main(String[] args) {
		System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		Thread reader = new Thread(new Runnable() {
			public void run() {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
					for (String l; (l = in.readLine()) != null; ) {
						lines.put(l.trim());
					}
					lines.put("\u0004");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		reader.setDaemon(true);
		reader.start();

		// The app's web API and relay server, at the addresses the app's settings default to.
		ApiServer api = ApiServer.start(8070);
		RelayServer relay = RelayServer.start(9010, 9011);
		api.relayUrl = "http://127.0.0.1:" + relay.getHttpPort();
		FilesTestSupport.setUpDevice();
		Host host = new Host();
		String wifi = System.getProperty("wifi.address", "127.0.0.1");
		host.network(wifi.equals("none") ? null : wifi);
		PhoneTestSupport.register();
		PhoneTestSupport.install("com.example.notes", "Notes");
		host.launchApp();
		List<String> shown = null;
		while (true) {
			host.run(100);
			for (String toast : host.newToasts()) {
				System.out.println("toast: " + toast);
			}
			List<String> now = host.texts();
			if (!now.equals(shown)) {
				shown = now;
				print(host, now);
			}
			String cmd = lines.poll(50, TimeUnit.MILLISECONDS);
			if (cmd == null || cmd.isEmpty()) {
				continue;
			}
			if (cmd.equals("\u0004")) {
				return;
			} else if (cmd.equals("back")) {
				host.back();
			} else if (cmd.equals("show")) {
				print(host, now);
			} else if (cmd.equals("launch")) {
				host.launchApp();
			} else {
				int sp = cmd.indexOf(' ');
				boolean ok = sp > 0 && host.type(cmd.substring(0, sp), cmd.substring(sp + 1)) || host.tap(cmd);
				if (!ok) {
					System.out.println("[host] no such view on the front screen: " + cmd);
				}
			}
		}
	}

	private static void print(Host host, List<String> texts) {
		System.out.println("==== " + (host.frontActivity() == null ? "(none)" : host.frontActivity().getClass().getSimpleName()));
		for (String t : texts) {
			System.out.println("  " + t);
		}
		System.out.flush();
	}
}
