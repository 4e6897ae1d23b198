package com.valvolio.connect.webserver.session;

/**
 * The one browser session the phone has accepted. Servlets compare the browser's SessionID cookie
 * with the token; reset logs the browser out.
 */
public class AuthState {

	/** The session the phone's scanner login reported; a password login with it is accepted. */
	public static String username;
	public static boolean loggedIn;
	private static volatile String token;

	public static String getToken() {
		return token;
	}

	public static void setToken(String t) {
		token = t;
	}

	public static boolean matches(String t) {
		return t != null && t.equals(token);
	}

	public static boolean hasNoToken() {
		return token == null;
	}

	public static void reset() {
		token = null;
		loggedIn = false;
	}
}
