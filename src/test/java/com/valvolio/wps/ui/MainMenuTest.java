/*
 * Opens the main menu's popup and taps each item in turn, checking the intent it starts, the
 * screen it shows or the dialog it opens. It also checks the login icon. The tapMenu helper is
 * shared with the other screen tests. A second test feeds in a purchase result and checks that the
 * ad view and the e2 menu item disappear.
 */
package com.valvolio.wps.ui;

import static com.valvolio.testutil.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valvolio.view.popup.PopupItem;
import com.valvolio.wps.R;
import com.valvolio.wps.activity.AboutActivity;
import com.valvolio.wps.activity.FeedbackActivity;
import com.valvolio.wps.activity.RealMainActivity;
import com.valvolio.wps.activity.login.LoginAct;
import com.valvolio.wps.settings.HttpSetting;
import com.valvolio.wps.util.UrlBuilder;
import com.valvolio.wps.view.HomeMenuHelper;
import com.zxing.activity.QRCreater;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each item of the main menu, and the login icon. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	@After
	public void closeScreens() {
		closeMain();
	}

	/**
	 * Clicks gp to open the popup, then taps the row whose PopupItem code equals the given string
	 * id; the test fails if none has it. The menu is reopened on each call, so items can be tapped
	 * one after another.
	 */
	static void tapMenu(RealMainActivity main, int code) {
		main.findViewById(R.id.gp).performClick();
		idle();
		assertTrue(HomeMenuHelper.popupMenu.isShowing());
		ListView list = (ListView) HomeMenuHelper.popupMenu.getContentView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((PopupItem) list.getAdapter().getItem(i)).code == code) {
				tapListItem(list, i);
				return;
			}
		}
		fail("no menu item " + main.getString(code));
	}

	@Test
	public void eachMenuItemDoesItsJob() throws Exception {
		onWifi();
		RealMainActivity main = startMain().get();

		tapMenu(main, R.string.eh);
		// Items that open another screen are checked by the class or action of the next intent the
		// activity started.
		assertEquals(HttpSetting.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		tapMenu(main, R.string.bu);
		assertEquals(FeedbackActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		tapMenu(main, R.string.cd);
		Intent help = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals(UrlBuilder.getHelpUrl(), help.getDataString());
		tapMenu(main, R.string.ei);
		assertEquals(QRCreater.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		tapMenu(main, R.string.aa);
		Intent about = shadowOf(main).getNextStartedActivity();
		// The about activity is built from the started intent so its version line can be read.
		AboutActivity aboutScreen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		assertTrue(((TextView) aboutScreen.findViewById(R.id.ui_about_version)).getText().toString().contains("1.0"));

		tapMenu(main, R.string.d7);
		assertEquals(View.VISIBLE, main.findViewById(R.id.ea).getVisibility());

		tapMenu(main, R.string.e2); // billing stand-in: unpaid, no store → the notice
		// Confirming the first dialog brings up a second whose cd text must be string ey.
		tapDialogButton(R.id.cb);
		TextView notice = (TextView) latestDialog().findViewById(R.id.cd);
		assertEquals(main.getString(R.string.ey), notice.getText().toString());
		// The dn view, which the purchase in the next test hides, stays visible here.
		assertEquals(View.VISIBLE, main.findViewById(R.id.dn).getVisibility());

		main.findViewById(R.id.go).performClick();
		assertEquals(LoginAct.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aRemoveAdsPurchaseHidesTheAdsAndTheMenuItem() throws Exception {
		onWifi();
		RealMainActivity main = startMain().get();
		// A RESPONSE_CODE of 0 and a productId of removeads form the purchase reply, passed in
		// with request code 1081.
		Intent result = new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"removeads\"}");
		shadowOf(main).callOnActivityResult(1081, Activity.RESULT_OK, result);

		assertEquals(View.GONE, main.findViewById(R.id.dn).getVisibility());
		// The list is read straight from HomeMenuHelper.popupMenu without opening the menu, and no
		// row may carry the e2 code.
		ListView list = (ListView) HomeMenuHelper.popupMenu.getContentView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			assertNotEquals(R.string.e2, ((PopupItem) list.getAdapter().getItem(i)).code);
		}
	}
}
