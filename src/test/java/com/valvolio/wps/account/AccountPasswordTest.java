package com.valvolio.wps.account;

import static com.valvolio.testutil.AccountApiSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.valvolio.stub.api.ApiServer;
import com.valvolio.testutil.AccountApiSupport;
import com.valvolio.util.CommonUtils;
import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.R;
import com.valvolio.wps.activity.RealMainActivity;
import com.valvolio.wps.activity.login.ForgetAct;
import com.valvolio.wps.activity.login.LoginAct;
import com.valvolio.wps.activity.login.ModifyAct;
import com.valvolio.wps.activity.login.MyAccountAct;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Forgot password and change password. */
@RunWith(RobolectricTestRunner.class)
public class AccountPasswordTest {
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
	public void resetsAndChangesPassword() throws Exception {
		// The password goes to the API as an md5 hash, so the later signin must hash "newpass34"
		// the same way to match.
		JSONObject signedUp = AccountApiSupport.post(api, "signup", new JSONObject().put("Account", "bob@example.com")
				.put("Email", "bob@example.com").put("Password", CommonUtils.md5("secret12")));
		RealMainActivity main = Robolectric.buildActivity(RealMainActivity.class).setup().get();

		main.findViewById(R.id.go).performClick();
		// Robolectric only records startActivity, so each next screen is built from the intent its
		// predecessor recorded.
		LoginAct login = Robolectric.buildActivity(LoginAct.class, shadowOf(main).getNextStartedActivity()).setup().get();
		login.findViewById(R.id.em).performClick();
		ForgetAct forget = Robolectric.buildActivity(ForgetAct.class, shadowOf(login).getNextStartedActivity()).setup().get();
		((EditText) forget.findViewById(R.id.d2)).setText("bob@example.com");
		forget.findViewById(R.id.d4).performClick();
		// The reset request completes asynchronously; waitFor polls until the latest toast shows
		// string fi.
		waitFor(() -> forget.getString(R.string.fi).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("bob@example.com", api.received("resetpwd").get(0).getString("Email"));

		// The Token and Mobile come from the signup reply and are saved before MyAccountAct is
		// built.
		MydroidApp.getSettings().saveWpsAccount("bob@example.com", "bob", signedUp.getString("Token"), signedUp.getLong("Mobile"));
		MydroidApp.getSettings().setWpsModify(true);
		MyAccountAct account = Robolectric.buildActivity(MyAccountAct.class).setup().get();
		account.findViewById(R.id.df).performClick();
		ModifyAct modify = Robolectric.buildActivity(ModifyAct.class, shadowOf(account).getNextStartedActivity()).setup().get();
		((EditText) modify.findViewById(R.id.d6)).setText("secret12");
		((EditText) modify.findViewById(R.id.d9)).setText("newpass34");
		((EditText) modify.findViewById(R.id.db)).setText("newpass34");
		modify.findViewById(R.id.dd).performClick();
		waitFor(() -> modify.getString(R.string.pwd_changed).equals(ShadowToast.getTextOfLatestToast()));

		JSONObject signIn = AccountApiSupport.post(api, "signin", new JSONObject().put("Account", "bob@example.com")
				.put("Type", "valvolio").put("Password", CommonUtils.md5("newpass34")));
		// Status 200 means the API accepted the new password's hash.
		assertEquals(200, signIn.getInt("Status"));
	}
}
