/*
 * Drives the QR scan path from the main screen through CaptureActivity to LoadingActivity, using
 * sessions that the ApiServer creates for a given client. setUp gives the phone a Wi-Fi connection
 * on a private network and resets AuthState. scan encodes a session string as a QR image and saves
 * it as the frame file. It then clicks R.id.e9 and checks that the scanner passes the same string
 * on as server_session. The tests expect the session to be stored with the phone's server URL, a
 * login dialog for a session from another network, and the R.string.e7 toast for an unknown
 * session.
 */
package com.valvolio.wps.account;

import static com.valvolio.testutil.AccountApiSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.valvolio.connect.webserver.session.AuthState;
import com.valvolio.stub.api.ApiServer;
import com.valvolio.testutil.AccountApiSupport;
import com.valvolio.wps.R;
import com.valvolio.wps.activity.LoadingActivity;
import com.valvolio.wps.activity.RealMainActivity;
import com.zxing.activity.CaptureActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** The scan button with a QR image of a session; the API's reply drives LoadingActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanLoginTest {
	private ApiServer api;
	private RealMainActivity main;

	@Before
	public void setUp() throws Exception {
		api = AccountApiSupport.startApi();
		// AuthState is reached through static calls and outlives a single test, so it is reset
		// before any scan can set a token.
		AuthState.reset();
		// The phone is on Wi-Fi as 192.168.1.23.
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.23"));
		shadowOf(wifi).setConnectionInfo(info);
		// The main screen is built after the Wi-Fi connection info is set, so it starts with that
		// connection in place.
		main = Robolectric.buildActivity(RealMainActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		api.stop();
	}

	@Test
	public void scannedSessionIsPostedWithPhoneAddress() throws Exception {
		String phone = RealMainActivity.getServerUrl(main);
		// The session is created for a client on the phone's own subnet. The test expects the scan
		// to take it over and report the phone's server URL for it.
		String session = api.newSession("192.168.1.5");
		scan(session);

		waitFor(() -> session.equals(AuthState.getToken()));
		assertEquals(phone, api.getScannedAddress(session));
	}

	@Test
	public void sessionFromAnotherNetworkWithoutTokenAsksForLogin() throws Exception {
		Dialog before = ShadowDialog.getLatestDialog();
		// This session comes from outside the phone's subnet and no token is held, so a new dialog
		// must be showing. Comparing with the dialog seen before keeps an older dialog from
		// passing.
		LoadingActivity loading = scan(api.newSession("203.0.113.9"));
		waitFor(() -> loading.isFinishing());
		assertTrue(ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void unknownSessionGivesErrorToast() throws Exception {
		// The server has no such session, so its reply is expected to lead to the error toast.
		LoadingActivity loading = scan("no-such-session");
		waitFor(() -> loading.getString(R.string.e7).equals(ShadowToast.getTextOfLatestToast()));
	}

	private LoadingActivity scan(String session) throws Exception {
		// QRCodeWriter returns a 240 by 240 matrix that includes the quiet margin, one image pixel
		// per cell.
		BitMatrix m = new QRCodeWriter().encode(session, BarcodeFormat.QR_CODE, 240, 240);
		BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
		// Each set cell is painted black (0) and each clear cell white (0xFFFFFF), giving a plain
		// black-on-white code.
		for (int y = 0; y < m.getHeight(); y++)
			for (int x = 0; x < m.getWidth(); x++)
				img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
		// The frame is written before the scan button is clicked, because the scanner is built
		// right after and must decode this image.
		ImageIO.write(img, "png", new File(main.getFilesDir(), "camera_frame.png"));

		main.findViewById(R.id.e9).performClick();
		Intent capture = shadowOf(main).getNextStartedActivity();
		// R.id.e9 must start CaptureActivity, and the scanner's next started intent must carry the
		// decoded text unchanged.
		assertEquals(CaptureActivity.class.getName(), capture.getComponent().getClassName());
		CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, capture).setup().get();
		Intent next = shadowOf(scanner).getNextStartedActivity();
		assertEquals(session, next.getStringExtra("server_session"));
		return Robolectric.buildActivity(LoadingActivity.class, next).setup().get();
	}
}
