/*
 * Signs in through two third-party paths against a fresh ApiServer and checks the signin request
 * each one produces. The Facebook test puts a user id into the platform's local store, opens
 * LoginAct and clicks R.id.et. The Google test answers the account chooser of
 * GoogleDriveLoginActivity with an account name. Each must store that id or name as the account
 * and send a Type naming the platform, with a password derived from the id or name.
 */
package com.valvolio.wps.account;

import static com.valvolio.testutil.AccountApiSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import cn.sharesdk.facebook.Facebook;

import com.valvolio.stub.api.ApiServer;
import com.valvolio.testutil.AccountApiSupport;
import com.valvolio.util.CommonUtils;
import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.R;
import com.valvolio.wps.activity.login.LoginAct;
import com.valvolio.wps.activity.login.google_login.GoogleDriveLoginActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Third-party sign-in through the stand-ins reaches LoginUtil.loginThirdParty with the platform's user. */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartySignInTest {
	private ApiServer api;

	@Before
	public void setUp() throws Exception {
		api = AccountApiSupport.startApi();
	}

	@After
	public void tearDown() {
		api.stop();
	}

	@Test
	public void facebookUserSignsIn() throws Exception {
		// The id is stored before LoginAct is built and clicked, so the platform already reports a
		// user when sign-in starts.
		new Facebook(RuntimeEnvironment.getApplication()).getDb().putUserId("fb1001");
		LoginAct login = Robolectric.buildActivity(LoginAct.class).setup().get();
		login.findViewById(R.id.et).performClick();

		waitFor(() -> "fb1001".equals(MydroidApp.getSettings().getWpsAccount()));
		JSONObject sent = api.received("signin").get(0);
		assertEquals("facebook", sent.getString("Type"));
		// The password is the md5 of the platform name, an underscore and the user id; here that
		// is the string "facebook_fb1001".
		assertEquals(CommonUtils.md5("facebook_fb1001"), sent.getString("Password"));
	}

	@Test
	public void googleAccountFromTheChooserSignsIn() throws Exception {
		GoogleDriveLoginActivity google = Robolectric.buildActivity(GoogleDriveLoginActivity.class).setup().get();
		// The activity's first started intent is treated as the chooser. It is answered with
		// RESULT_OK and KEY_ACCOUNT_NAME, the extra in which AccountManager's chooser returns the
		// picked account.
		shadowOf(google).receiveResult(shadowOf(google).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "carol@example.com"));

		waitFor(() -> "carol@example.com".equals(MydroidApp.getSettings().getWpsAccount()));
		JSONObject sent = api.received("signin").get(0);
		assertEquals("google", sent.getString("Type"));
		// The same rule applies, with "google" and the account name in place of the Facebook id.
		assertEquals(CommonUtils.md5("google_carol@example.com"), sent.getString("Password"));
	}
}
