/*
 * Checks the share page and its files. /share answers 200 with the text of three app strings and
 * without "soso_". /share/logo1.png returns the asset clientpage/logo1.png. /share/wps.apk returns
 * the file named by ApplicationInfo.sourceDir.
 */
package com.valvolio.connect.webserver;

import static com.valvolio.testutil.WebTestSupport.*;
import static org.junit.Assert.*;

import android.content.pm.ApplicationInfo;

import com.valvolio.testutil.AppTestSupport;
import com.valvolio.wps.R;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The "get this app" page, its logo and the app's own APK. */
@RunWith(RobolectricTestRunner.class)
public class WebSharePageTest {

	@After
	public void tearDown() {
		stopServer();
	}

	@Test
	public void sharePageLogoAndApkAreServed() throws Exception {
		ApplicationInfo info = AppTestSupport.app().getApplicationInfo();
		// sourceDir is pointed at a temporary file before the server starts, so the APK reply can
		// be compared with known bytes.
		File apk = File.createTempFile("installed", ".apk");
		Files.write(apk.toPath(), "the installed package".getBytes("UTF-8"));
		info.sourceDir = apk.getPath();
		startServer();

		Reply page = get("/share");
		assertEquals(200, page.code);
		assertFalse(page.body.contains("soso_"));
		// The page must contain the text of each of these three string resources.
		for (int id : new int[] {R.string.ai, R.string.f8, R.string.de})
			assertTrue(page.body.contains(AppTestSupport.app().getString(id)));

		try (InputStream logo = AppTestSupport.app().getAssets().open("clientpage/logo1.png")) {
			assertArrayEquals(logo.readAllBytes(), get("/share/logo1.png").bytes);
		}
		assertArrayEquals(Files.readAllBytes(apk.toPath()), get("/share/wps.apk").bytes);
	}
}
