// Stands in for the maker's relay server, which joins a browser to a phone on another network.
// The phone connects to the phone port and logs in on channel 0 with {"Token","MCode"}; each
// browser HTTP request on the HTTP port becomes a head frame {"method","uri","headers","params"}
// (header names lower-case) on a free channel, then body frames (a multipart upload is sent as the
// file's bytes with its name in the "filename" header). The phone's head frame (response headers
// and "status") and body frames, up to the one with action 2, are written back as the HTTP
// response; when the browser goes away the channel gets an action-9 frame. Texts the phone pushes
// on channel 0 are kept for the browser's poll at /relay/events. /wps/ and /clientpage/ are the web
// UI, served from the app's assets as the relay serves them.
package com.valvolio.stub.relay;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class RelayServer {

	/** The web UI files (/wps/..., /clientpage/...). */
	public static File webRoot = new File("001_com/src/main/assets");

	private final ServerSocket phoneServer;
	private final ServerSocket httpServer;
	private final Map<Integer, Exchange> exchanges = new HashMap<Integer, Exchange>();
	private final List<String> events = new ArrayList<String>();
	private volatile Socket phone;
	private DataOutputStream phoneOut;
	/** What the phone sent at login. */
	public volatile String token;
	public volatile String deviceId;
	public volatile int logins;
	private int nextChannel = 1;
	private int nextSocketId = 0;

	/** One browser request waiting for the phone's frames. */
	private static class Exchange {
		final int socketId;
		final BlockingQueue<Frame> frames = new ArrayBlockingQueue<Frame>(256);

		Exchange(int socketId) {
			this.socketId = socketId;
		}
	}

	private static class Frame {
		int id, type, action, status, flags;
		byte[] data;
	}

	private RelayServer(int phonePort, int httpPort) throws IOException {
		phoneServer = new ServerSocket(phonePort);
		httpServer = new ServerSocket(httpPort);
	}

	public static RelayServer start(int phonePort, int httpPort) throws IOException {
		final RelayServer relay = new RelayServer(phonePort, httpPort);
		daemon(new Runnable() {
			public void run() {
				relay.acceptPhones();
			}
		});
		daemon(new Runnable() {
			public void run() {
				relay.acceptBrowsers();
			}
		});
		return relay;
	}

	public static void main(String[] args) throws Exception {
		if (args.length > 2) {
			webRoot = new File(args[2]);
		}
		RelayServer relay = start(args.length > 0 ? Integer.parseInt(args[0]) : 9010,
				args.length > 1 ? Integer.parseInt(args[1]) : 9011);
		System.out.println("relay: phone port " + relay.getPhonePort() + ", browser port " + relay.getHttpPort());
		Thread.currentThread().join();
	}

	public int getPhonePort() {
		return phoneServer.getLocalPort();
	}

	public int getHttpPort() {
		return httpServer.getLocalPort();
	}

	public boolean isPhoneConnected() {
		Socket s = phone;
		return s != null && !s.isClosed();
	}

	public void stop() throws IOException {
		phoneServer.close();
		httpServer.close();
		if (phone != null) {
			phone.close();
		}
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	// ---- phone side ----

	private void acceptPhones() {
		while (!phoneServer.isClosed()) {
			try {
				final Socket s = phoneServer.accept();
				daemon(new Runnable() {
					public void run() {
						readPhone(s);
					}
				});
			} catch (IOException e) {
				return;
			}
		}
	}

	private void readPhone(Socket s) {
		try {
			s.setTcpNoDelay(true);
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			Frame login = readFrame(in);
			JSONObject json = new JSONObject(new String(login.data, StandardCharsets.UTF_8));
			if (login.id != 0 || json.optString("Token").isEmpty()) {
				s.close();
				return;
			}
			synchronized (this) {
				if (phone != null) {
					phone.close();
				}
				phone = s;
				phoneOut = new DataOutputStream(s.getOutputStream());
				token = json.optString("Token");
				deviceId = json.optString("MCode");
				logins++;
			}
			while (true) {
				Frame f = readFrame(in);
				if (f.id == 0) {
					if (f.status == 3) {
						synchronized (events) {
							events.add(new String(f.data, StandardCharsets.UTF_8));
							events.notifyAll();
						}
					}
					continue;
				}
				Exchange ex;
				synchronized (exchanges) {
					ex = exchanges.get(f.id);
				}
				if (ex != null && ex.socketId == f.type) {
					ex.frames.offer(f, 30, TimeUnit.SECONDS);
				}
			}
		} catch (Exception e) {
			// the phone went away
		} finally {
			synchronized (this) {
				if (phone == s) {
					phone = null;
				}
			}
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	private static Frame readFrame(DataInputStream in) throws IOException {
		Frame f = new Frame();
		f.id = in.readUnsignedByte();
		f.type = in.readUnsignedByte();
		int length = in.readUnsignedShort();
		f.action = in.readUnsignedByte();
		f.status = in.readUnsignedByte();
		f.flags = in.readUnsignedByte();
		f.data = new byte[length];
		in.readFully(f.data);
		return f;
	}

	private synchronized void sendToPhone(int id, int type, int action, int status, byte[] data, int off, int len)
			throws IOException {
		if (phoneOut == null || phone == null) {
			throw new IOException("no phone");
		}
		phoneOut.writeByte(id);
		phoneOut.writeByte(type);
		phoneOut.writeShort(len);
		phoneOut.writeByte(action);
		phoneOut.writeByte(status);
		phoneOut.writeByte(0);
		phoneOut.write(data, off, len);
		phoneOut.flush();
	}

	// ---- browser side ----

	private void acceptBrowsers() {
		while (!httpServer.isClosed()) {
			try {
				final Socket s = httpServer.accept();
				daemon(new Runnable() {
					public void run() {
						try {
							serveBrowser(s);
						} catch (Exception e) {
							// the browser went away
						} finally {
							try {
								s.close();
							} catch (IOException e) {
							}
						}
					}
				});
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serveBrowser(Socket s) throws Exception {
		InputStream in = new BufferedInputStream(s.getInputStream());
		OutputStream out = s.getOutputStream();
		String[] requestLine = readLine(in).split(" ");
		String method = requestLine[0];
		String target = requestLine[1];
		Map<String, String> headers = new HashMap<String, String>();
		for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
			int colon = line.indexOf(':');
			headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
		}
		byte[] body = new byte[headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0];
		new DataInputStream(in).readFully(body);

		int q = target.indexOf('?');
		String uri = q < 0 ? target : target.substring(0, q);
		Map<String, String> params = new HashMap<String, String>();
		if (q >= 0) {
			for (String pair : target.substring(q + 1).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
							URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		String type = headers.get("content-type");
		if (type != null && type.startsWith("multipart/form-data")) {
			body = unpackUpload(body, type.substring(type.indexOf("boundary=") + 9), headers);
		}

		if (uri.equals("/relay/events")) {
			writeText(out, 200, takeEvents());
			return;
		}
		if (uri.startsWith("/wps/") || uri.startsWith("/clientpage/")) {
			File file = new File(webRoot, URLDecoder.decode(uri, "UTF-8").substring(1));
			if (!file.isFile() || !file.getCanonicalPath().startsWith(webRoot.getCanonicalPath())) {
				writeText(out, 404, "Not Found");
			} else {
				byte[] data = Files.readAllBytes(file.toPath());
				out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + data.length + "\r\nConnection: close\r\n\r\n")
						.getBytes(StandardCharsets.ISO_8859_1));
				out.write(data);
			}
			return;
		}
		forward(out, method, uri, headers, params, body);
	}

	private void forward(OutputStream out, String method, String uri, Map<String, String> headers,
			Map<String, String> params, byte[] body) throws Exception {
		int id;
		Exchange ex;
		synchronized (exchanges) {
			id = 0;
			for (int i = 0; i < 255 && id == 0; i++) {
				int candidate = nextChannel;
				nextChannel = nextChannel % 255 + 1;
				if (!exchanges.containsKey(candidate)) {
					id = candidate;
				}
			}
			if (id == 0 || !isPhoneConnected()) {
				writeText(out, 503, "The phone is not connected");
				return;
			}
			nextSocketId = (nextSocketId + 1) % 256;
			ex = new Exchange(nextSocketId);
			exchanges.put(id, ex);
		}
		boolean ended = false;
		try {
			JSONObject head = new JSONObject();
			head.put("method", method);
			head.put("uri", uri);
			head.put("headers", new JSONObject(headers));
			head.put("params", new JSONObject(params));
			byte[] headData = head.toString().getBytes(StandardCharsets.UTF_8);
			boolean hasBody = body.length > 0;
			sendToPhone(id, ex.socketId, hasBody ? 1 : 2, 0, headData, 0, headData.length);
			for (int off = 0; off < body.length; off += 4096) {
				int n = Math.min(4096, body.length - off);
				sendToPhone(id, ex.socketId, off + n == body.length ? 2 : 0, 1, body, off, n);
			}

			Frame f = ex.frames.poll(60, TimeUnit.SECONDS);
			if (f == null) {
				writeText(out, 504, "The phone did not answer");
				ended = true;
				return;
			}
			JSONObject response = new JSONObject(new String(f.data, StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder("HTTP/1.1 " + response.optInt("status", 200) + " "
					+ reason(response.optInt("status", 200)) + "\r\n");
			Iterator<String> keys = response.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				if (!key.equals("status") && !key.equalsIgnoreCase("Connection")
						&& !key.equalsIgnoreCase("Transfer-Encoding")) {
					sb.append(key).append(": ").append(response.getString(key)).append("\r\n");
				}
			}
			sb.append("Connection: close\r\n\r\n");
			out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
			while (f.action != 2) {
				f = ex.frames.poll(60, TimeUnit.SECONDS);
				if (f == null) {
					break;
				}
				out.write(f.data);
				out.flush();
			}
			ended = f != null;
		} finally {
			synchronized (exchanges) {
				exchanges.remove(id);
			}
			ex.frames.clear();
			if (!ended && isPhoneConnected()) {
				// the browser went away: cancel the phone's stream
				sendToPhone(id, ex.socketId, 9, 1, new byte[0], 0, 0);
			}
		}
	}

	/** Keeps the first file of a multipart body; its name goes in the "filename" header. */
	private static byte[] unpackUpload(byte[] body, String boundary, Map<String, String> headers) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String marker = "--" + boundary;
		int part = text.indexOf(marker);
		while (part >= 0) {
			int headEnd = text.indexOf("\r\n\r\n", part);
			if (headEnd < 0) {
				break;
			}
			String partHead = text.substring(part, headEnd);
			int next = text.indexOf("\r\n" + marker, headEnd);
			int name = partHead.indexOf("filename=\"");
			if (name >= 0 && next >= 0) {
				headers.put("filename", partHead.substring(name + 10, partHead.indexOf('"', name + 10)));
				return text.substring(headEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
			}
			part = next < 0 ? -1 : next + 2;
		}
		return new byte[0];
	}

	private String takeEvents() throws InterruptedException {
		synchronized (events) {
			if (events.isEmpty()) {
				events.wait(2000);
			}
			StringBuilder sb = new StringBuilder();
			for (String e : events) {
				sb.append(e).append('\n');
			}
			events.clear();
			return sb.toString();
		}
	}

	private static void writeText(OutputStream out, int status, String text) throws IOException {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		out.write(("HTTP/1.1 " + status + " " + reason(status) + "\r\nContent-Type: text/plain; charset=utf-8\r\n"
				+ "Content-Length: " + data.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(data);
	}

	private static String reason(int status) {
		switch (status) {
		case 200: return "OK";
		case 206: return "Partial Content";
		case 301: return "Moved Permanently";
		case 302: return "Found";
		case 403: return "Forbidden";
		case 404: return "Not Found";
		case 416: return "Range Not Satisfiable";
		case 503: return "Service Unavailable";
		case 504: return "Gateway Timeout";
		default: return status < 400 ? "OK" : "Error";
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				line.write(c);
			}
		}
		if (c == -1 && line.size() == 0) {
			throw new IOException("closed");
		}
		return line.toString("UTF-8");
	}
}
