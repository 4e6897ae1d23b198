/*
 * Builds and runs an embedded TJWS web server that serves files from a given directory.
 * getTjwsWebServer sets the root mapping, the port arguments, a /wps FileServlet, a shutdown hook
 * and matching system properties. start must be called afterwards to run init and serve on a
 * background thread.
 */
package com.valvolio.connect.webserver.servlets.base;

import Acme.Serve.FileServlet;
import Acme.Serve.Serve;

import com.valvolio.GFile.FileUtils;
import com.valvolio.Logger;

import java.util.Properties;

public class TjwsServ extends Serve {
	private static final long serialVersionUID = -1386100117178517407L;

	public static TjwsServ getTjwsWebServer(final boolean https, int port,
			int httpPort, String directory) {
		final TjwsServ server = new TjwsServ();
		PathTreeDictionary mappingtable = new PathTreeDictionary();
		mappingtable.put("/", FileUtils.getFile(directory));
		server.setMappingTable(mappingtable);
		Properties arguments = new Properties();
		// In HTTPS mode "ports" holds the secure port and "port" the plain one; otherwise only
		// "port" is set. For example, https=true, port=8443 and httpPort=8080 give ports=8443 and
		// port=8080.
		if (https) {
			arguments.put("ports", port);
			arguments.put("port", httpPort);
		} else {
			arguments.put("port", port);
		}
		arguments.put("workdirectory", directory);
		arguments.setProperty("nohup", "nohup");
		server.arguments = arguments;
		server.addServlet("/wps", new FileServlet());
		// On process shutdown the server is asked to stop, and its servlets are destroyed even if
		// that stop call throws.
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					server.notifyStop();
				} catch (Exception e) {
					e.printStackTrace();
				}
				server.destroyAllServlets();
			}
		}));
		if (https) {
			arguments.put("ports", port);
			arguments.put("port", httpPort);
		} else {
			arguments.put("port", port);
		}
		if (https) {
			System.setProperty("port", String.valueOf(httpPort));
			System.setProperty("ports", String.valueOf(port));
		} else {
			System.setProperty("port", String.valueOf(port));
		}
		System.setProperty("workdirectory", directory);
		return server;
	}
	public void addWarDeployer(String war, String context){
		super.addWarDeployer(war, context);
	}
	public void setMappingTable(PathTreeDictionary table){
		super.setMappingTable(table);
	}
	/**
	 * The acceptor class chosen by isHttps is put into arguments before init() and serve() run.
	 * The thread is a daemon, so it does not keep the process alive.
	 */
	public void start(final boolean isHttps) {
		Thread thread = new Thread() {
			public void run() {
				try {
					String className = null;
					if (isHttps)
						className = "Acme.Serve.DualSocketAcceptor";
					else
						className = "Acme.Serve.SelectorAcceptor";
					arguments.put(ARG_ACCEPTOR_CLASS, className);
					init();
					serve();
				} catch (Exception e) {
					e.printStackTrace();
					Logger.log("TjwsServ Exception ------------------------");
				}
			}
		};
		thread.setDaemon(true);
		thread.setName("Web PC Suite Acceptor");
		thread.start();
	}
}
