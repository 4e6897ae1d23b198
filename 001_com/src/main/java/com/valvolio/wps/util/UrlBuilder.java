package com.valvolio.wps.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.settings.PrefsReader;

/**
 * Addresses of the web API. Every URL is built from the base address in the setting "api_server"
 * (primary) or "api_server_backup" (tried when the primary fails; defaults to the primary).
 */
public class UrlBuilder {

	private static final String DEFAULT_SERVER = "http://127.0.0.1:8070";

	private static String getServer(boolean primary) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MydroidApp.getInstance());
		String server = PrefsReader.readString(prefs, "api_server", DEFAULT_SERVER);
		if (!primary) {
			server = PrefsReader.readString(prefs, "api_server_backup", server);
		}
		return server;
	}

	private static String api(String path, boolean primary) {
		return getServer(primary) + "/api/" + path;
	}

	/** The page the PC browser opens to show the scan-login QR code. */
	public static String getBaseUrl() {
		return getServer(true);
	}

	public static String getQrUrl() {
		return api("scan", true);
	}

	public static String getSignInUrl() {
		return api("signin", true);
	}

	public static String getSignUpUrl() {
		return api("signup", true);
	}

	public static String getSignOutUrl() {
		return api("signout", true);
	}

	public static String getLoggedInUrl() {
		return api("loggedin", true);
	}

	public static String getResetPwdUrl() {
		return api("resetpwd", true);
	}

	public static String getChangePwdUrl() {
		return api("changepwd", true);
	}

	public static String getMobileDataUrl(boolean primary) {
		return api("mobile", primary);
	}

	public static String getFeedbackUrl(boolean primary) {
		return api("feedback", primary);
	}

	public static String getHelpUrl() {
		return getServer(true) + "/help";
	}

	public static String getActionsUrl(boolean primary) {
		return api("actions", primary);
	}

	public static String getUserReferrerUrl(boolean primary) {
		return api("referrer", primary);
	}

	public static String getTrafficUrl() {
		return api("traffic", true);
	}

	public static String getOtherAppsUrl() {
		return api("otherapps", true);
	}

	public static String getInstallAppsUrl() {
		return api("installapps", true);
	}

	public static String getPushRegUrl(boolean primary) {
		return api("pushreg", primary);
	}

	public static String getPushUrl(boolean primary) {
		return api("pushclick", primary);
	}

	/** A start-page image path given relative to the API server gets the server's address. */
	public static String replaceScreenPath(String path) {
		if (path == null || path.startsWith("http://") || path.startsWith("https://")) {
			return path;
		}
		return getServer(true) + (path.startsWith("/") ? "" : "/") + path;
	}
}
