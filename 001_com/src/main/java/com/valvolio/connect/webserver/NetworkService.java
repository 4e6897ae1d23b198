/*
 * Starts the phone's web server from the saved port and HTTPS settings, maps each servlet to its
 * path and announces the start with a broadcast. The disks are registered and a full scan is
 * launched before the server starts. A static instance field reports whether the service exists.
 * Destroying the service asks the server to stop and then destroys its servlets.
 */
package com.valvolio.connect.webserver;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.valvolio.Logger;
import com.valvolio.connect.webserver.servlets.WebRootServer;
import com.valvolio.connect.webserver.servlets.WpsTextFiles;
import com.valvolio.connect.webserver.servlets.assetslogin;
import com.valvolio.connect.webserver.servlets.base.TjwsServ;
import com.valvolio.connect.webserver.servlets.base.WpsEnv;
import com.valvolio.connect.webserver.servlets.cachefile;
import com.valvolio.connect.webserver.servlets.closeservice;
import com.valvolio.connect.webserver.servlets.contact;
import com.valvolio.connect.webserver.servlets.download;
import com.valvolio.connect.webserver.servlets.downmedia;
import com.valvolio.connect.webserver.servlets.explorer;
import com.valvolio.connect.webserver.servlets.file.uploadbeforsd;
import com.valvolio.connect.webserver.servlets.file.uploader;
import com.valvolio.connect.webserver.servlets.install;
import com.valvolio.connect.webserver.servlets.lang;
import com.valvolio.connect.webserver.servlets.login;
import com.valvolio.connect.webserver.servlets.login2;
import com.valvolio.connect.webserver.servlets.msg;
import com.valvolio.connect.webserver.servlets.shareservlets;
import com.valvolio.connect.webserver.servlets.sms;
import com.valvolio.connect.webserver.servlets.statistics;
import com.valvolio.connect.webserver.servlets.zipdownafter;
import com.valvolio.connect.webserver.servlets.zipdownbefor;
import com.valvolio.connect.webserver.session.ServerConfig;
import com.valvolio.scan.ScanLauncher;
import com.valvolio.util.CommonUtils;
import com.valvolio.util.DiskPathRegistry;
import com.valvolio.wps.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Runs the web server the PC browser talks to: builds it from the settings, adds the servlets at
 * their paths, starts it and stops it when the service is destroyed.
 */
public class NetworkService extends Service {

	/**
	 * Passed to the server with the keystore file only when HTTPS is on.
	 */
	private static final String KEYSTORE_PASS = "changeit";

	/**
	 * Set in onCreate and cleared in onDestroy, so isRunning follows the service's lifetime, not
	 * whether the server is still answering.
	 */
	private static NetworkService instance;
	private TjwsServ server;

	public static NetworkService getInstance() {
		return instance;
	}

	public static boolean isRunning() {
		return instance != null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		DiskPathRegistry.addDefaultDisks(this);
		ScanLauncher.startFullScan(this);
		ServerConfig config = ServerConfig.getInstance(this);
		boolean https = config.isUseHttps();
		// With HTTPS on, the server listens on the HTTPS port; the HTTP port is passed in both
		// cases.
		server = TjwsServ.getTjwsWebServer(https,
				https ? config.getHttpsPort() : config.getHttpPort(),
				config.getHttpPort(), CommonUtils.getWebRootDir(this).getPath());
		if (https) {
			// The keystore is copied from the raw resource into private storage on every create. A
			// failed copy is only printed, and the server is still given that path.
			File keystore = new File(getFilesDir(), "web_keystore.p12");
			try {
				CommonUtils.copyStream(getResources().openRawResource(R.raw.web_keystore),
						new FileOutputStream(keystore), 4096);
			} catch (IOException e) {
				e.printStackTrace();
			}
			server.arguments.put("keystoreFile", keystore.getPath());
			server.arguments.put("keystorePass", KEYSTORE_PASS);
		}
		WebRootServer root = new WebRootServer(this);
		// The same WebRootServer instance answers "/" and the two named /share files, while
		// shareservlets is mapped at /share itself.
		server.addServlet("/", root);
		server.addServlet("/share/logo1.png", root);
		server.addServlet("/share/wps.apk", root);
		server.addServlet("/share", new shareservlets(this));
		server.addServlet("/wps", new WpsTextFiles(this));
		server.addServlet("/lang.js", new lang(this));
		server.addServlet("/cachefile", new cachefile(this));
		server.addServlet("/webapps/explorer", new explorer(this));
		server.addServlet("/webapps/download", new download(this));
		server.addServlet("/webapps/downmedia", new downmedia(this));
		server.addServlet("/webapps/install", new install(this));
		server.addServlet("/webapps/msg", new msg(this));
		server.addServlet("/webapps/closeservice", new closeservice(this));
		server.addServlet("/webapps/contact", new contact(this));
		server.addServlet("/webapps/sms", new sms(this));
		server.addServlet("/webapps/statistics", new statistics(this));
		server.addServlet("/webapps/zipdownbefor", new zipdownbefor(this));
		server.addServlet("/webapps/zipdownafter", new zipdownafter(this));
		server.addServlet("/webapps/file/uploader", new uploader(this));
		server.addServlet("/webapps/file/uploadbeforsd", new uploadbeforsd(this));
		// The login servlets are built without the service context, unlike the others.
		server.addServlet("/webapps/login", new login());
		server.addServlet("/webapps/login2", new login2());
		server.addServlet("/webapps/assetslogin", new assetslogin(this));
		// Every servlet is added before start, and the broadcast is sent only after it, limited to
		// this app's package.
		server.start(https);
		sendBroadcast(new Intent(WpsEnv.serverStarted).setPackage(getPackageName()));
		Logger.info("web server started");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		instance = null;
		try {
			// A failure to stop is printed so that destroyAllServlets still runs.
			server.notifyStop();
		} catch (Exception e) {
			e.printStackTrace();
		}
		server.destroyAllServlets();
	}
}
