/*
 * Drives registration end to end against an ApiServer started fresh for each test. The main screen
 * leads to LoginAct, and LoginAct's next started intent is reused to open RegisterAct twice with
 * the same form values. The first submission must store the account, move on to MyAccountAct and
 * send an md5 of the password. The second, for the same account, must show the R.string.bo toast.
 */
package com.valvolio.wps.account;

import static com.valvolio.testutil.AccountApiSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.valvolio.stub.api.ApiServer;
import com.valvolio.testutil.AccountApiSupport;
import com.valvolio.util.CommonUtils;
import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.R;
import com.valvolio.wps.activity.RealMainActivity;
import com.valvolio.wps.activity.login.LoginAct;
import com.valvolio.wps.activity.login.MyAccountAct;
import com.valvolio.wps.activity.login.RegisterAct;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Register a new account; an existing one gives the "exists" message. */
@RunWith(RobolectricTestRunner.class)
public class AccountRegisterTest {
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
	public void registersNewAccountAndRefusesExistingOne() throws Exception {
		RealMainActivity main = Robolectric.buildActivity(RealMainActivity.class).setup().get();
		main.findViewById(R.id.go).performClick();
		// Robolectric does not start activities by itself, so the intent the shadow recorded is
		// handed to buildActivity by hand.
		LoginAct login = Robolectric.buildActivity(LoginAct.class, shadowOf(main).getNextStartedActivity()).setup().get();
		login.findViewById(R.id.eh).performClick();
		Intent registerIntent = shadowOf(login).getNextStartedActivity();

		RegisterAct register = register(registerIntent);
		waitFor(() -> "ann@example.com".equals(MydroidApp.getSettings().getWpsAccount()));
		assertEquals(MyAccountAct.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
		// The server must receive the md5 of the typed password, not the text itself; get(0) is
		// the first signup request it recorded.
		assertEquals(CommonUtils.md5("secret12"), api.received("signup").get(0).getString("Password"));

		// The intent and account are the same as before, so the server already holds the account
		// and the refusal path is taken.
		RegisterAct again = register(registerIntent);
		waitFor(() -> again.getString(R.string.bo).equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Fills every field of the form, with the confirmation equal to the password, then clicks
	 * R.id.dd. It returns as soon as the click is made, so callers wait for the outcome
	 * themselves.
	 */
	private RegisterAct register(Intent intent) {
		RegisterAct act = Robolectric.buildActivity(RegisterAct.class, intent).setup().get();
		((EditText) act.findViewById(R.id.d2)).setText("ann@example.com");
		((EditText) act.findViewById(R.id.ej)).setText("secret12");
		((EditText) act.findViewById(R.id.ew)).setText("secret12");
		((EditText) act.findViewById(R.id.ex)).setText("ann");
		act.findViewById(R.id.dd).performClick();
		return act;
	}
}
