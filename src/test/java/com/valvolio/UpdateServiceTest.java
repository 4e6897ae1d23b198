/*
 * Starts a local HTTP server on a free port and checks two download paths. The first has
 * UpdateService fetch a whole APK and start the installer with a content URI. The second has
 * FileDownloader append a ranged 206 response to a partly written file. The server is stopped
 * after each test.
 */
package com.valvolio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.valvolio.util.CommonUtils;
import com.valvolio.util.FileDownloader;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The update the dialog names is downloaded and handed to the package installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {

	private HttpServer server;

	@After
	public void stopServer() {
		// Null when a test failed before creating the server.
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void downloadsTheApkAndOpensTheInstaller() throws Exception {
		final byte[] apk = new byte[20000];
		for (int i = 0; i < apk.length; i++) {
			// i * 31 cast to byte wraps into a varied pattern, so a truncated or misordered copy
			// fails the final comparison.
			apk[i] = (byte) (i * 31);
		}
		// Port 0 lets the OS pick a free port, which is read back when building the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/wps.apk", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				exchange.sendResponseHeaders(200, apk.length);
				OutputStream out = exchange.getResponseBody();
				out.write(apk);
				out.close();
			}
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/wps.apk";

		Application app = RuntimeEnvironment.getApplication();
		Robolectric.buildService(UpdateService.class, new Intent().putExtra("downloadUrl", url))
				.create().startCommand(0, 1);

		Intent installer = null;
		// Up to 100 polls of 100 ms, about 10 s, because the installer intent appears only after
		// the download completes.
		for (int i = 0; i < 100 && installer == null; i++) {
			Thread.sleep(100);
			installer = Shadows.shadowOf(app).getNextStartedActivity();
		}
		assertNotNull(installer);
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		Uri data = installer.getData();
		// The content scheme shows the APK was shared through a FileProvider rather than a file:
		// URI.
		assertEquals("content", data.getScheme());
		File saved = new File(CommonUtils.getDownloadDirectory(), "update.apk");
		assertEquals(saved.getName(), data.getLastPathSegment());
		assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void aPartlyDownloadedFileIsResumed() throws Exception {
		final byte[] apk = "0123456789abcdefghij".getBytes();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/wps.apk", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// The handler replies 206 with bytes 8 to 19 whatever the request asks for; the
				// file already holds the first 8 bytes, so appending gives all 20.
				exchange.getResponseHeaders().set("Content-Range", "bytes 8-19/20");
				exchange.sendResponseHeaders(206, 12);
				exchange.getResponseBody().write(apk, 8, 12);
				exchange.close();
			}
		});
		server.start();
		File saved = File.createTempFile("update", ".apk");
		Files.write(saved.toPath(), "01234567".getBytes());

		// 12 is the count of bytes received in this call, not the file's final size of 20.
		assertEquals(12, FileDownloader.downloadRange("http://127.0.0.1:" + server.getAddress().getPort() + "/wps.apk", saved, true, null));
		assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
	}
}
