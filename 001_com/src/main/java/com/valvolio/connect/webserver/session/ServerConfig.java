package com.valvolio.connect.webserver.session;

import android.content.Context;

import com.valvolio.wps.settings.PrefsStore;

/**
 * The web server's settings as the server and the screens read them: the HTTP port, the HTTPS
 * port and whether HTTPS is on (the "UseHttps" setting).
 */
public class ServerConfig {

	private Context context;
	private PrefsStore prefs;

	private ServerConfig(Context context) {
		this.context = context;
		this.prefs = new PrefsStore(context);
	}

	public static ServerConfig getInstance(Context context) {
		return new ServerConfig(context);
	}

	public int getHttpPort() {
		return Integer.parseInt(prefs.getHttpPort(context));
	}

	public int getHttpsPort() {
		return Integer.parseInt(prefs.getHttpsPort(context));
	}

	public boolean isUseHttps() {
		return PrefsStore.isUseHttps(context);
	}
}
