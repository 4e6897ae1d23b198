/*
 * Starts the web server and opens the share screen from the main menu. It checks that the shown
 * URL is the server's /share address and that the QR image decodes to the same URL. It then
 * fetches that page and the wps.apk file under it, and the download must equal the bytes of the
 * file set as the app's source.
 */
package com.valvolio.wps.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.valvolio.testutil.AppTestSupport;
import com.valvolio.testutil.WebTestSupport;
import com.valvolio.wps.R;
import com.valvolio.wps.activity.RealMainActivity;
import com.zxing.activity.QRCreater;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;

/** The share screen's URL and QR code, and what a browser gets there. */
@RunWith(RobolectricTestRunner.class)
public class ShareScreenTest {

	@After
	public void tearDown() {
		WebTestSupport.stopServer();
	}

	/**
	 * Plain GET with no body and no extra argument.
	 */
	static WebTestSupport.Reply browserGet(String url) throws Exception {
		return WebTestSupport.send((HttpURLConnection) new URL(url).openConnection(), "GET", null, null);
	}

	@Test
	public void theShareUrlAndItsQrCodeGiveTheDownloadPageAndTheApk() throws Exception {
		ApplicationInfo info = AppTestSupport.app().getApplicationInfo();
		// Points the app's sourceDir at a temp file with known bytes before the server starts, so
		// the apk download can be compared byte for byte.
		File apk = File.createTempFile("installed", ".apk");
		Files.write(apk.toPath(), "the installed package".getBytes("UTF-8"));
		info.sourceDir = apk.getPath();
		RealMainActivity main = WebTestSupport.startServer();
		MainMenuTest.tapMenu(main, R.string.ei);
		QRCreater share = Robolectric.buildActivity(QRCreater.class, shadowOf(main).getNextStartedActivity()).setup().get();

		String url = ((TextView) share.findViewById(R.id.ge)).getText().toString();
		assertEquals("http://127.0.0.1:" + WebTestSupport.port + "/share", url);
		Bitmap qr = ((BitmapDrawable) ((ImageView) share.findViewById(R.id.f8)).getDrawable()).getBitmap();
		// Copies every pixel of the QR bitmap into one int array, row by row, for zxing.
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		// PURE_BARCODE tells the reader the image holds only the code; decoding must give exactly
		// the displayed URL.
		assertEquals(url, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels))),
				Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText());

		WebTestSupport.Reply page = browserGet(url);
		assertEquals(200, page.code);
		// The page must contain string ai.
		assertTrue(page.body.contains(main.getString(R.string.ai)));
		// /wps.apk under the share URL must return exactly the bytes written to the temp file.
		assertArrayEquals(Files.readAllBytes(apk.toPath()), browserGet(url + "/wps.apk").bytes);
	}
}
