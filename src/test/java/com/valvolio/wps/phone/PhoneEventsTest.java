/*
 * Drives the explorer command over a logged-in session and checks the effects on the phone. An
 * openurl command must start a VIEW activity for the given address, and a putclip command must put
 * its text in the system clipboard. Two broadcasts then reach the app. The first is a referrer
 * intent whose utm_source value is expected in the settings. The second is a package-scoped
 * reminder intent whose string resource must show as the latest toast.
 */
package com.valvolio.wps.phone;

import static com.valvolio.testutil.PhoneTestSupport.command;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.valvolio.testutil.AppTestSupport;
import com.valvolio.testutil.FilesTestSupport;
import com.valvolio.testutil.WebTestSupport;
import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A URL and the clipboard from the browser; the install referrer and the reminder toast. */
@RunWith(RobolectricTestRunner.class)
public class PhoneEventsTest {

	/**
	 * Runs after each test and pairs with the startServer call made inside the test.
	 */
	@After
	public void tearDown() {
		WebTestSupport.stopServer();
	}

	@Test
	public void openUrlPutClipReferrerAndToast() throws Exception {
		WebTestSupport.startServer();
		String session = FilesTestSupport.login();
		Application app = AppTestSupport.app();

		// Only the command's status is checked here; its real result is the activity start read
		// from the shadow application just after.
		assertEquals("success", command("explorer", session, new JSONObject().put("type", "openurl").put("url", "http://example.org/a")).getString("status"));
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.org/a", view.getDataString());
		assertEquals("success", command("explorer", session, new JSONObject().put("type", "putclip").put("clip", "from the PC")).getString("status"));
		// Lets queued work finish before the clipboard is read, since the putclip command's reply
		// comes before the clip is set.
		AppTestSupport.idle();
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("from the PC", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=forum&utm_medium=post"));
		// setPackage limits this broadcast to the app itself; the extra carries a resource id
		// rather than text, so the toast is compared with that resource's string.
		app.sendBroadcast(new Intent("remind_action_toast").setPackage(app.getPackageName()).putExtra("string", R.string.share_complete));
		AppTestSupport.idle();
		// Only the utm_source part of the referrer query is checked: the value forum from
		// utm_source=forum.
		assertEquals("forum", MydroidApp.getSettings().getUtmSource());
		assertEquals(app.getString(R.string.share_complete), ShadowToast.getTextOfLatestToast());
	}
}
