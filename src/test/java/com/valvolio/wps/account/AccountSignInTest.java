/*
 * Exercises password sign-in in LoginAct against an ApiServer that setUp seeds with one account
 * whose password is stored as md5. signIn is the shared driver: it opens LoginAct with a given
 * intent, types the account and a password and clicks R.id.dd. For the right password the tests
 * check the stored account, the token, the icon and a started InternetService. A wrong password
 * must give the R.string.cs toast, and an empty one the R.string.dl toast with no signin request
 * at all.
 */
package com.valvolio.wps.account;

import static com.valvolio.testutil.AccountApiSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ImageView;

import com.valvolio.connect.packet.proxy3g.InternetService;
import com.valvolio.stub.api.ApiServer;
import com.valvolio.testutil.AccountApiSupport;
import com.valvolio.util.CommonUtils;
import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.R;
import com.valvolio.wps.activity.RealMainActivity;
import com.valvolio.wps.activity.login.LoginAct;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Sign in with the password form. */
@RunWith(RobolectricTestRunner.class)
public class AccountSignInTest {
	private ApiServer api;

	@Before
	public void setUp() throws Exception {
		api = AccountApiSupport.startApi();
		// The account is created through the API rather than the app, so each sign-in test starts
		// with a server that already knows it.
		AccountApiSupport.post(api, "signup", new JSONObject().put("Account", "bob@example.com")
				.put("Email", "bob@example.com").put("Password", CommonUtils.md5("secret12")));
	}

	@After
	public void tearDown() {
		api.stop();
	}

	@Test
	public void rightPasswordStoresAccountAndStartsRelay() throws Exception {
		RealMainActivity main = Robolectric.buildActivity(RealMainActivity.class).setup().get();
		ImageView icon = (ImageView) main.findViewById(R.id.go);
		icon.performClick();
		// signIn returns right after the click, so the checks below wait for the results.
		LoginAct login = signIn(shadowOf(main).getNextStartedActivity(), "secret12");

		waitFor(() -> "bob@example.com".equals(MydroidApp.getSettings().getWpsAccount()));
		// The main screen's icon is expected to change to R.drawable.d8 after sign-in; the check
		// reads which resource the drawable was created from.
		waitFor(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.d8);
		assertTrue(MydroidApp.getSettings().getToken3g() != null);
		assertTrue(login.isFinishing());
		// Drains the queue of started services, one intent per call until null. It passes if any
		// of them targets InternetService, whatever the order of starts.
		boolean relay = false;
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;)
			relay |= InternetService.class.getName().equals(i.getComponent().getClassName());
		assertTrue(relay);
	}

	@Test
	public void wrongPasswordGivesItsMessage() throws Exception {
		// A bare Intent is enough here because signIn sets its class to LoginAct.
		LoginAct login = signIn(new Intent(), "wrong123");
		waitFor(() -> login.getString(R.string.cs).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(MydroidApp.getSettings().getWpsAccount());
	}

	@Test
	public void emptyPasswordIsRefusedBeforeAnyRequest() throws Exception {
		LoginAct login = signIn(new Intent(), "");
		// An empty password is expected to be refused without a request. The short sleep and the
		// idle main looper let any posted toast appear, and the server's signin list must stay
		// empty.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(login.getString(R.string.dl), ShadowToast.getTextOfLatestToast());
		assertTrue(api.received("signin").isEmpty());
	}

	private LoginAct signIn(Intent intent, String password) {
		// setClass points the intent at LoginAct, whether it came from the main screen or was
		// built empty.
		intent.setClass(RuntimeEnvironment.getApplication(), LoginAct.class);
		LoginAct login = Robolectric.buildActivity(LoginAct.class, intent).setup().get();
		((EditText) login.findViewById(R.id.d2)).setText("bob@example.com");
		((EditText) login.findViewById(R.id.ej)).setText(password);
		login.findViewById(R.id.dd).performClick();
		return login;
	}

	@Test
	public void shownPasswordStaysATextField() {
		LoginAct login = Robolectric.buildActivity(LoginAct.class).setup().get();
		login.findViewById(R.id.el).performClick();
		// Masking with TYPE_MASK_CLASS keeps only the class bits. A visible-password field, 0x91
		// (text class 0x1 plus variation 0x90), gives 0x91 & 0xF = 0x1 and so still equals
		// TYPE_CLASS_TEXT.
		assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) login.findViewById(R.id.ej)).getInputType() & InputType.TYPE_MASK_CLASS);
	}
}
