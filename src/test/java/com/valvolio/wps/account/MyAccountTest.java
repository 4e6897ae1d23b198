/*
 * Signs up an account directly through the API, stores the returned token in the app settings and
 * opens MyAccountAct from the main screen. The screen must show the account and the server's
 * Mobile value formatted by CommonUtils.formatSize. A click on R.id.de must clear the stored
 * account and send a signout with the same token, after which the server rejects that token.
 */
package com.valvolio.wps.account;

import static com.valvolio.testutil.AccountApiSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.valvolio.stub.api.ApiServer;
import com.valvolio.testutil.AccountApiSupport;
import com.valvolio.util.CommonUtils;
import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.R;
import com.valvolio.wps.activity.RealMainActivity;
import com.valvolio.wps.activity.login.MyAccountAct;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** My account shows the account and its mobile-data quota; log out clears it and tells the API. */
@RunWith(RobolectricTestRunner.class)
public class MyAccountTest {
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
	public void showsQuotaAndLogsOut() throws Exception {
		JSONObject signedUp = AccountApiSupport.post(api, "signup", new JSONObject().put("Account", "bob@example.com")
				.put("Email", "bob@example.com").put("Password", CommonUtils.md5("secret12")));
		// The token comes from the server's signup reply, so the later signout and mobile calls
		// can be matched against it.
		String token = signedUp.getString("Token");
		MydroidApp.getSettings().saveWpsAccount("bob@example.com", "bob", token, 0);
		MydroidApp.getSettings().setWpsModify(true);
		RealMainActivity main = Robolectric.buildActivity(RealMainActivity.class).setup().get();

		main.findViewById(R.id.go).performClick();
		MyAccountAct account = Robolectric.buildActivity(MyAccountAct.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals("bob@example.com", ((TextView) account.findViewById(R.id.d2)).getText().toString());
		TextView quota = (TextView) account.findViewById(R.id.dj);
		// The expected text is computed with the app's own formatter, so the check does not depend
		// on how sizes are rounded or labelled.
		String expected = CommonUtils.formatSize(signedUp.getLong("Mobile"));
		waitFor(() -> expected.equals(quota.getText().toString()));

		account.findViewById(R.id.de).performClick();
		// This is checked without waiting because the account is expected to be cleared by the
		// click itself; only the signout request is awaited.
		assertNull(MydroidApp.getSettings().getWpsAccount());
		waitFor(() -> api.received("signout").size() == 1);
		assertEquals(token, api.received("signout").get(0).getString("Token"));
		// 401 is the HTTP status for unauthorized; a mobile query with the old token must fail,
		// showing that the server dropped it.
		assertEquals(401, AccountApiSupport.post(api, "mobile", new JSONObject().put("Token", token)).getInt("Status"));
	}
}
