/*
 * Stands in for TJWS's Acme.Serve.DualSocketAcceptor, which the tjws jar on Maven Central does not
 * have: accepts plain HTTP on the "port" argument and TLS on "ports", with the PKCS12 key store
 * named by the "keystoreFile" and "keystorePass" arguments.
 */
package Acme.Serve;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DualSocketAcceptor implements Serve.Acceptor {

	private ServerSocket plainSocket;
	private ServerSocket tlsSocket;
	/** Sockets both listeners accepted, or the IOException that ended a listener. */
	private final BlockingQueue<Object> accepted = new LinkedBlockingQueue<Object>();

	public void init(Map inProperties, Map outProperties) throws IOException {
		char[] pass = String.valueOf(inProperties.get("keystorePass")).toCharArray();
		try {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			InputStream in = new FileInputStream((String) inProperties.get("keystoreFile"));
			try {
				keyStore.load(in, pass);
			} finally {
				in.close();
			}
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keyStore, pass);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keyManagers.getKeyManagers(), null, null);
			tlsSocket = context.getServerSocketFactory().createServerSocket(port(inProperties, "ports"));
		} catch (GeneralSecurityException e) {
			throw new IOException(e.toString());
		}
		plainSocket = new ServerSocket(port(inProperties, "port"));
		listen(plainSocket);
		listen(tlsSocket);
	}

	private static int port(Map arguments, String name) {
		return Integer.parseInt(String.valueOf(arguments.get(name)));
	}

	private void listen(final ServerSocket socket) {
		Thread thread = new Thread("DualSocketAcceptor " + socket.getLocalPort()) {
			public void run() {
				try {
					while (true) {
						accepted.put(socket.accept());
					}
				} catch (Exception e) {
					accepted.offer(e);
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	public Socket accept() throws IOException {
		Object next;
		try {
			next = accepted.take();
		} catch (InterruptedException e) {
			throw new InterruptedIOException();
		}
		if (next instanceof Socket) {
			return (Socket) next;
		}
		throw new IOException(String.valueOf(next));
	}

	public void destroy() throws IOException {
		plainSocket.close();
		tlsSocket.close();
	}
}
