/*
 * Serves the web interface root, without the session check used by SessionHandler. "/lang.js"
 * redirects to a localized script, falling back to en-us when that language is unavailable, and
 * "/" redirects to the Xplorer page. "/login.html" accepts a session token from extras and sets
 * the SessionID cookie that SessionHandler subclasses later check. Any other URI is resolved to a
 * file on the device and sent, or answered with not-found.
 */
package com.valvolio.connect.packet.proxy3g.responses;

import android.content.Context;
import android.os.Environment;

import com.valvolio.GFile.FileUtils;
import com.valvolio.Logger;
import com.valvolio.connect.ServerApi;
import com.valvolio.connect.packet.PacketConnection;
import com.valvolio.connect.packet.proxy3g.handler.BaseHandler;
import com.valvolio.connect.packet.proxy3g.handler.HandlerRegistry;
import com.valvolio.connect.webserver.servlets.WebRootServer;
import com.valvolio.connect.webserver.session.AuthState;
import com.valvolio.util.CommonUtils;
import com.valvolio.util.DiskPathRegistry;
import com.valvolio.wps.MydroidApp;

import java.io.File;
import java.io.IOException;
import java.net.HttpCookie;
import java.net.URLDecoder;
import java.util.Map;

public class WebRootHandler extends BaseHandler {

	public WebRootHandler(Context context, HandlerRegistry registry) {
		super(context, registry);
	}

	private void serveLogin(PacketConnection connection, int id, int proxySocket,
			Map extras, String uri) throws IOException {
		Logger.debug("webrootserver flag -------------------------------------");
		// Both the token and lang must be present. The token is accepted if AuthState matches it
		// or it equals AuthState.username.
		String token = (String) extras.get("session");
		String lang = (String) extras.get("lang");

		// the session the phone accepted, or the one its scanner login reported
		if (token != null && lang != null
				&& (AuthState.matches(token) || token.equals(AuthState.username))) {
			// Errors while clearing pending are ignored, so login still completes.
			try {
				if (MydroidApp.pending != null) {
					MydroidApp.pending.clear();
				}
			} catch (Exception ex) {
			}

			AuthState.setToken(token);
			uri = "/wps/Xplorer.html";
			// The cookie path is "/", so the browser sends it with every later request to this
			// server.
			HttpCookie cookie = new HttpCookie("SessionID", token);
			cookie.setPath("/");

			ResponseHeaders headers = new ResponseHeaders();
			headers.setStatus(301);
			headers.put("Location", "/wps/Xplorer.html");
			headers.put("Set-Cookie", cookie.toString());
			// P3P compact policy header, which older Internet Explorer reads when deciding whether
			// to accept the cookie.
			headers.put("P3P", "CP=CAO PSA OUR");

			sendJsonPacket(connection, headers.toJson(), id, proxySocket);
			return;
		}
		// A missing or unaccepted token sends the browser back to the login page.
		sendRedirect(connection, id, proxySocket, "/wps/login.html");
	}

	private boolean tryServeFile(PacketConnection connection, int id, int proxySocket,
			String uri) throws IOException {
		String rootPath = null;
		// The root is the parent of the external storage directory when storage is mounted, or "/"
		// when it is not. It serves as the fallback base and as the bound passed to isServable.
		if (CommonUtils.isExternalStorageMounted()) {
			rootPath = Environment.getExternalStorageDirectory()
					.getParent();
		} else {
			rootPath = File.separator;
		}

		// 这里需要对Uri进行UTF-8编码适配.
		String path = URLDecoder.decode(uri, "utf-8");
		// Resolution order: the DiskPathRegistry mapping, then the literal path if it exists, then
		// the path as a child of the root.
		String locationPath = DiskPathRegistry.mapToRealPath(path);
		File file = null;
		if (locationPath != null) {
			file = FileUtils.getFile(locationPath);
		} else if (new File(path).exists()) {
			file = FileUtils.getFile(path);
		} else {
			file = FileUtils.getChildFile(FileUtils.getFile(rootPath), path);
		}
		// Only existing regular files that WebRootServer.isServable accepts for this root are
		// sent; false makes get reply not-found.
		if (file != null && file.exists() && file.isFile() && WebRootServer.isServable(file, rootPath)) {
			sendFile(connection, id, proxySocket, file, 256);
			return true;
		}
		return false;
	}

	private void serveIndex(PacketConnection connection, int id, int proxySocket)
			throws IOException {
		// Redirect to the .HTML page
		try {
			// Clears pending before redirecting; any error while clearing is ignored.
			if (MydroidApp.pending != null) {
				MydroidApp.pending.clear();
			}
		} catch (Exception ex) {
		}

		sendRedirect(connection, id, proxySocket, "/wps/Xplorer.html");
	}

	@Override
	public void get(PacketConnection connection, int id, int proxySocket, Map headers,
			String uri, Map extras) throws IOException {
		if (uri.equals("/lang.js")) {
			try {
				// On any exception the stack trace is printed and no reply is sent.
				final String lang = CommonUtils.getLocaleJsFileName();
				boolean isAvailable = ServerApi.isLanguageAvailable(lang,
						getContext());
				sendRedirect(connection, id, proxySocket, (!isAvailable ? "/wps/lang/en-us.js"
						: "/wps/lang/" + lang));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (uri.equals(File.separator)) {
			serveIndex(connection, id, proxySocket);
		} else if (uri.equals("/login.html")) {
			serveLogin(connection, id, proxySocket, extras, uri);
		} else if (!tryServeFile(connection, id, proxySocket, uri)) {
			sendNotFound(connection, id, proxySocket);
		}
	}
}
