/*
 * Base for handlers that require a SessionID cookie matching AuthState. For GET, the cookie header
 * is parsed and checkSession either sends 403 or lets serveRequest run. For uploads, prepareUpload
 * stores the check in sessionValid. writeChunk then routes chunks to onAuthorizedData or the base
 * class, and post sends 403 or calls serveAuthorized. sessionValid and cookies are instance state
 * carried between these calls, so prepareUpload must run before writeChunk and post.
 */
package com.valvolio.connect.packet.proxy3g.responses;

import android.content.Context;

import com.valvolio.connect.packet.PacketConnection;
import com.valvolio.connect.packet.proxy3g.handler.BaseHandler;
import com.valvolio.connect.packet.proxy3g.handler.HandlerRegistry;
import com.valvolio.connect.webserver.session.AuthState;

import java.io.IOException;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * WEB服务器监听处理基类.
 */
public abstract class SessionHandler extends BaseHandler {
	/**
	 * Set by prepareUpload and read by writeChunk and post. Its false default refuses an upload
	 * whose prepare step never ran.
	 */
	protected boolean sessionValid = false;
	/**
	 * Cleared at the start of each get and prepareUpload, so cookies from an earlier request do
	 * not carry over.
	 */
	private List cookies = new ArrayList();

	public SessionHandler(Context context, HandlerRegistry registry) {
		super(context, registry);
	}

	/**
	 * Chrome is tested before Safari, because Chrome user agents also contain "Safari". A missing,
	 * null, empty or unknown agent gives "Chrome".
	 */
	protected String detectBrowser(Map headers) {
		String ua;

		if (!headers.containsKey("user-agent")) {
			ua = "Chrome";
		} else {
			ua = (String) headers.get("user-agent");
			if (ua == null)
				ua = "Chrome"; // assume Google Chrome
			else if (ua.equals(""))
				ua = "Chrome";
			else if (ua.contains("Chrome"))
				ua = "Chrome";
			else if (ua.contains("Opera"))
				ua = "Opera";
			else if (ua.contains("MSIE"))
				ua = "MSIE";
			else if (ua.contains("Firefox"))
				ua = "Firefox";
			else if (ua.contains("Safari"))
				ua = "Safari";
			else
				ua = "Chrome"; // assume Google Chrome
		}
		return ua;
	}

	@Override
	public final void post(PacketConnection connection, int id, int proxySocket)
			throws IOException {
		if (!sessionValid) {
			sendForbidden(connection, id, proxySocket);
			return;
		}

		serveAuthorized(connection, id, proxySocket);
	}

	@Override
	public final void prepareUpload(PacketConnection connection, int id,
			int proxySocket, Map headers, String uri, Map extras) {
		try {
			cookies.clear();
			Map cookieValues = new ConcurrentHashMap();
			if (headers.containsKey("cookie")) {
				String cookieHeader = (String) headers.get("cookie");
				// Example: "SessionID=abc; lang=en" splits into two parts, each parsed by
				// HttpCookie.parse. This fills the map with SessionID to abc and lang to en, and
				// for a repeated name the later cookie wins.
				String[] cookieList = cookieHeader.split(";");
				for (String cookie : cookieList) {
					List<HttpCookie> list = HttpCookie.parse(cookie);
					if (list != null && list.size() > 0)
						cookies.addAll(list);
				}

				Iterator it = cookies.iterator();
				while (it.hasNext()) {
					HttpCookie cookie = (HttpCookie) it.next();
					cookieValues.put(cookie.getName(), cookie.getValue());
				}
			}
			// The result is kept for writeChunk and post; onAuthorized runs only for a valid
			// session.
			sessionValid = isSessionValid(connection, id, cookieValues);

			if (sessionValid) {
				onAuthorized(connection, id, headers, uri, extras);
			}
		} catch (NoClassDefFoundError e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void writeChunk(PacketConnection connection, int id, int proxySocket,
			byte[] data, int action) throws IOException {
		if (!sessionValid) {
			// Chunks of an unauthorized upload go to the base class handling, not to
			// onAuthorizedData.
			super.writeChunk(connection, id, proxySocket, data, action);
			return;
		}
		onAuthorizedData(connection, id, data, action);
	}

	public void onAuthorized(PacketConnection connection, int id,
			Map headers, String uri, Map extras) {
	}

	public void onAuthorizedData(PacketConnection connection, int id,
			byte[] data, int action) {
	}

	/**
	 * On failure this sends the 403 itself, so callers only need to stop. A null map also fails.
	 */
	public boolean checkSession(PacketConnection connection, int id, int proxySocket,
			Map cookies) throws IOException {
		boolean valid = false;
		if (cookies != null && AuthState.matches((String) cookies.get("SessionID"))) {
			valid = true;
		} else {
			sendForbidden(connection, id, proxySocket);
			valid = false;

		}
		return valid;
	}

	/**
	 * The same test as checkSession, without sending any reply.
	 */
	public boolean isSessionValid(PacketConnection connection, int id,
			Map cookies) {
		if (cookies != null && AuthState.matches((String) cookies.get("SessionID"))) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public final void get(PacketConnection connection, int id, int proxySocket,
			Map headers, String uri, Map extras) throws IOException {
		cookies.clear();
		Map cookieValues = new ConcurrentHashMap();
		if (headers.containsKey("cookie")) {
			String cookieHeader = (String) headers.get("cookie");
			String[] cookieList = cookieHeader.split(";");
			for (String cookie : cookieList) {
				List<HttpCookie> list = HttpCookie.parse(cookie);
				if (list != null && list.size() > 0)
					cookies.addAll(list);
			}

			Iterator it = cookies.iterator();
			while (it.hasNext()) {
				HttpCookie cookie = (HttpCookie) it.next();
				cookieValues.put(cookie.getName(), cookie.getValue());
			}
		}
		if (checkSession(connection, id, proxySocket, cookieValues)) {
			serveRequest(connection, id, proxySocket, headers, uri, extras);
		}
	}

	/**
	 * Default behaviour delegates to BaseHandler's post; subclasses override it for authorized
	 * uploads.
	 */
	public void serveAuthorized(PacketConnection connection, int id, int proxySocket)
			throws IOException {
		super.post(connection, id, proxySocket);
	}

	/**
	 * Default behaviour delegates to BaseHandler's get; subclasses override it for authorized
	 * GETs.
	 */
	public void serveRequest(PacketConnection connection, int id, int proxySocket,
			Map headers, String uri, Map extras) throws IOException {
		super.get(connection, id, proxySocket, headers, uri, extras);
	}
}
