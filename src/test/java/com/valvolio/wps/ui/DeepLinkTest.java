/*
 * Starts the main activity on Wi-Fi and hands it a new VIEW intent for a wps.apk link. It then
 * checks that it starts LoadingActivity with the link's s parameter as the session and is_scanner
 * set to false. The link host is read out of the activity's own UriMatcher, so the test follows
 * whatever host the activity registers.
 */
package com.valvolio.wps.ui;

import static com.valvolio.testutil.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.UriMatcher;
import android.net.Uri;

import com.valvolio.wps.activity.LoadingActivity;
import com.valvolio.wps.activity.RealMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** A link to the main screen's host, path wps.apk, opens LoadingActivity with its session. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

	@After
	public void closeScreens() {
		closeMain();
	}

	/** The first host the screen's UriMatcher answers. */
	static String firstHost(UriMatcher matcher) {
		List<UriMatcher> hosts = ReflectionHelpers.getField(matcher, "mChildren");
		return ReflectionHelpers.getField(hosts.get(0), "mText");
	}

	@Test
	public void aWpsApkLinkOpensLoadingWithTheSession() throws Exception {
		onWifi();
		ActivityController<RealMainActivity> controller = startMain();
		RealMainActivity main = controller.get();
		// Drains the activities started during startup, so the next call returns only the one the
		// link starts.
		while (shadowOf(main).getNextStartedActivity() != null) {
		}

		controller.newIntent(new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://" + firstHost(main.uriMatcher) + "/wps.apk?s=session-42")));
		Intent loading = shadowOf(main).getNextStartedActivity();
		assertEquals(LoadingActivity.class.getName(), loading.getComponent().getClassName());
		assertEquals("session-42", loading.getStringExtra("server_session"));
		// The default of true makes the check fail if the extra is missing.
		assertFalse(loading.getBooleanExtra("is_scanner", true));
	}
}
