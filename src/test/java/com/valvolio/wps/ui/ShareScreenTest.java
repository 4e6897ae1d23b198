package com.valvolio.wps.ui;

import static com.valvolio.testutil.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.valvolio.connect.webserver.NetworkService;
import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.R;
import com.valvolio.wps.activity.RealMainActivity;
import com.zxing.activity.QRCreater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

/** Issue 6 job 5: the share screen's URL and QR code, and what a browser gets there. */
@RunWith(RobolectricTestRunner.class)
public class ShareScreenTest {

	static byte[] get(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, connection.getResponseCode());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = connection.getInputStream()) {
			in.transferTo(body);
		}
		return body.toByteArray();
	}

	@Test
	public void theShareUrlAndItsQrCodeGiveTheDownloadPageAndTheApk() throws Exception {
		onWifi();
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		MydroidApp.getSettings().setHttpPort("" + port);
		RealMainActivity main = startMain().get();
		MainMenuTest.tapMenu(main, R.string.ei);
		QRCreater share = Robolectric.buildActivity(QRCreater.class, shadowOf(main).getNextStartedActivity()).setup().get();

		String url = ((TextView) share.findViewById(R.id.ge)).getText().toString();
		assertEquals("http://127.0.0.1:" + port + "/share", url);
		Bitmap qr = ((BitmapDrawable) ((ImageView) share.findViewById(R.id.f8)).getDrawable()).getBitmap();
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		assertEquals(url, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());

		ServiceController<NetworkService> server = Robolectric.buildService(NetworkService.class).create();
		try {
			assertTrue(new String(get(url), "UTF-8").contains("wps.apk"));
			byte[] apk = get(url + "/wps.apk");
			assertTrue(apk.length > 2 && apk[0] == 'P' && apk[1] == 'K');
		} finally {
			server.destroy();
		}
	}
}
