/*
 * Turns UseHttps on and sets WpsHttpsPort to a free port before the server starts. It then checks
 * that a plain GET of "/" and a TLS GET on the HTTPS port both return a page with a session id.
 * The TLS client accepts any certificate and any hostname, because the server's key is
 * self-signed.
 */
package com.valvolio.connect.webserver;

import static com.valvolio.testutil.WebTestSupport.*;
import static org.junit.Assert.*;

import android.preference.PreferenceManager;

import com.valvolio.testutil.AppTestSupport;

import java.net.URL;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** With UseHttps on, TLS on the HTTPS port and plain HTTP on the other. */
@RunWith(RobolectricTestRunner.class)
public class WebHttpsTest {

	@After
	public void tearDown() {
		stopServer();
	}

	@Test
	public void answersTlsOnTheHttpsPortAndHttpOnTheOther() throws Exception {
		// Both settings are written before startServer, so the server starts with them.
		PreferenceManager.getDefaultSharedPreferences(AppTestSupport.app()).edit().putBoolean("UseHttps", true).commit();
		int httpsPort = freePort();
		setPref("WpsHttpsPort", String.valueOf(httpsPort));
		startServer();

		assertNotNull(sessionIdOf(get("/").body));

		// The key is self-signed: the browser's user accepts it, here a trust-all manager.
		SSLContext tls = SSLContext.getInstance("TLS");
		// Both check methods accept any chain and the accepted-issuer list is empty, so the
		// handshake passes with the self-signed certificate.
		tls.init(null, new TrustManager[] {new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String type) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String type) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		}}, null);
		HttpsURLConnection c = (HttpsURLConnection) new URL("https://127.0.0.1:" + httpsPort + "/").openConnection();
		c.setSSLSocketFactory(tls.getSocketFactory());
		c.setHostnameVerifier((host, session) -> true);
		// send gets the connection already set up, so the request uses this socket factory and
		// verifier.
		assertNotNull(sessionIdOf(send(c, "GET", null, null).body));
	}
}
