// Stand-in for the app maker's web API (account, scan login, feedback, reports, push), served on
// this machine with the JDK's HTTP server. It keeps accounts and tokens in memory, records the
// sessions shown to the PC browser and the phone address each scan gives, sends a scanned PC
// browser to the phone's login.html (through the relay's browser side, relayUrl, when the phone is
// on another network), and stores every body it is posted, which tests read through received(name).
// main() serves on port 8070 (or args[0]), the app's default API address (UrlBuilder).
package com.valvolio.stub.api;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {

	/** Mobile data (bytes) a new account may use through the relay. */
	private static final long NEW_ACCOUNT_QUOTA = 100L * 1024 * 1024;

	private static class Account {
		String account, email, password;
		long mobile = NEW_ACCOUNT_QUOTA;
	}

	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<String, String> tokens = new HashMap<String, String>();
	/** Session shown to a PC browser -> that browser's address. */
	private final Map<String, String> sessions = new HashMap<String, String>();
	/** Scanned session -> the phone's server address. */
	private final Map<String, String> scanned = new HashMap<String, String>();
	/** Scanned sessions whose phone is on another network than the PC. */
	private final Set<String> viaRelay = new HashSet<String>();
	/** The relay server's browser side, where a PC browser reaches a phone on another network. */
	public volatile String relayUrl;
	private final Map<String, List<JSONObject>> received = new HashMap<String, List<JSONObject>>();
	private HttpServer server;

	public static ApiServer start(int port) throws IOException {
		ApiServer api = new ApiServer();
		api.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		api.server.createContext("/", api::serve);
		api.server.start();
		return api;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8070;
		start(port);
		System.out.println("API stand-in on http://127.0.0.1:" + port);
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The bodies posted to /api/<name>, oldest first. */
	public synchronized List<JSONObject> received(String name) {
		List<JSONObject> list = received.get(name);
		return list == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(list);
	}

	/** A new scan-login session for a PC browser at the given address. */
	public synchronized String newSession(String pcAddress) {
		String session = UUID.randomUUID().toString();
		sessions.put(session, pcAddress);
		return session;
	}

	public synchronized String getScannedAddress(String session) {
		return scanned.get(session);
	}

	private void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String query = ex.getRequestURI().getQuery();
			String s = query != null && query.startsWith("s=") ? query.substring(2) : null;
			if (path.startsWith("/api/") && "POST".equals(ex.getRequestMethod())) {
				JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				JSONObject reply = handle(path.substring(5), body);
				send(ex, reply == null ? 404 : 200, "application/json", reply == null ? "{}" : reply.toString());
			} else if (path.equals("/qr") && s != null) {
				BitMatrix m = new QRCodeWriter().encode(s, BarcodeFormat.QR_CODE, 300, 300);
				BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
				for (int y = 0; y < m.getHeight(); y++)
					for (int x = 0; x < m.getWidth(); x++)
						img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(img, "png", png);
				send(ex, 200, "image/png", png.toByteArray());
			} else if (path.equals("/")) {
				String phone; // where the browser reaches the phone
				synchronized (this) {
					if (s == null || !sessions.containsKey(s))
						s = newSession(ex.getRemoteAddress().getAddress().getHostAddress());
					phone = viaRelay.contains(s) ? relayUrl : scanned.get(s);
				}
				if (phone != null) {
					ex.getResponseHeaders().set("Location", phone + "/login.html?session=" + s + "&lang=en-us");
					send(ex, 302, "text/html", "");
				} else {
					send(ex, 200, "text/html", "<html><head><meta http-equiv=\"refresh\" content=\"3;url=/?s=" + s
							+ "\"></head><body><p>Scan this code with the phone app.</p><img src=\"/qr?s=" + s + "\"></body></html>");
				}
			} else if (path.equals("/help")) {
				send(ex, 200, "text/html", "<html><body><p>Open this address in the PC browser and scan its code with the phone app,"
						+ " or type the address the phone shows.</p></body></html>");
			} else {
				send(ex, 404, "text/plain", "");
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e));
		}
	}

	private synchronized JSONObject handle(String name, JSONObject body) throws JSONException {
		if (!received.containsKey(name))
			received.put(name, new ArrayList<JSONObject>());
		received.get(name).add(body);
		Account a;
		switch (name) {
		case "signup":
			if (accounts.containsKey(body.getString("Account")))
				return status(201);
			a = newAccount(body);
			return signIn(a).put("Email", a.email);
		case "signin":
			a = accounts.get(body.getString("Account"));
			// A platform account (Type other than the app's own) is created on its first sign-in.
			if (a == null && !"valvolio".equals(body.optString("Type")))
				a = newAccount(body);
			if (a == null)
				return status(404);
			if (!a.password.equals(body.getString("Password")))
				return status(401);
			return signIn(a);
		case "resetpwd":
			for (Account each : accounts.values())
				if (each.email.equals(body.getString("Email")))
					return status(200);
			return status(404);
		case "changepwd":
			a = accounts.get(body.getString("Account"));
			if (a == null || !a.password.equals(body.getString("Opwd")))
				return status(401);
			a.password = body.getString("Npwd");
			return status(200);
		case "signout":
			tokens.remove(body.optString("Token"));
			return status(200);
		case "mobile":
			a = accounts.get(tokens.get(body.optString("Token")));
			return a == null ? status(401) : status(200).put("Mobile", a.mobile);
		case "scan":
			String pc = sessions.get(body.getString("Scan"));
			if (pc == null)
				return status(404);
			String phone = body.getString("IP");
			scanned.put(body.getString("Scan"), phone);
			// The PC reaches the phone directly only on the same network; otherwise through the relay.
			String host = phone.substring(phone.indexOf("//") + 2, phone.lastIndexOf(':'));
			boolean mobile = !sameNetwork(pc, host);
			if (mobile)
				viaRelay.add(body.getString("Scan"));
			return status(200).put("Mobile", mobile);
		case "feedback":
		case "loggedin":
		case "actions":
		case "traffic":
		case "referrer":
		case "otherapps":
		case "installapps":
		case "pushreg":
		case "pushclick":
			return status(200);
		}
		return null;
	}

	private Account newAccount(JSONObject body) throws JSONException {
		Account a = new Account();
		a.account = body.getString("Account");
		a.email = body.optString("Email");
		a.password = body.getString("Password");
		accounts.put(a.account, a);
		return a;
	}

	private JSONObject signIn(Account a) throws JSONException {
		String token = UUID.randomUUID().toString();
		tokens.put(token, a.account);
		return status(200).put("Account", a.account).put("Token", token).put("Mobile", a.mobile);
	}

	private static JSONObject status(int status) throws JSONException {
		return new JSONObject().put("Status", status);
	}

	private static boolean sameNetwork(String a, String b) {
		return a.substring(0, a.lastIndexOf('.') + 1).equals(b.substring(0, b.lastIndexOf('.') + 1));
	}

	private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
		send(ex, code, type, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}
}
