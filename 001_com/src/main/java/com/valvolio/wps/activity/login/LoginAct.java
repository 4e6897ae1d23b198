/*
 * Runs a login screen with two panels, chosen from the "geeklayout" intent extra, and two sign-in
 * groups, chosen by CommonUtils.isChinese(). onClick dispatches on the view id to several actions:
 * opening the register or reset screens, toggling password visibility, calling
 * LoginUtil.loginThirdParty with the typed account and password, authorizing through a ShareSDK
 * platform, or opening a Google account chooser. The "openAccount" extra (default true) is passed
 * on to every login path. The back key and the back button share goBack, which steps from the geek
 * panel to the account panel before closing.
 */
package com.valvolio.wps.activity.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.twitter.Twitter;

import com.valvolio.util.CommonUtils;
import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.R;
import com.valvolio.wps.util.AndroidUtils;
import com.valvolio.wps.view.SettingsDialogs;

public class LoginAct extends Activity implements View.OnClickListener {

	private EditText accountField, passwordField;
	private CheckBox showPasswordCheck;

	private LinearLayout geeklayoutPanel, accountPanel;

	private boolean geekLayout, openAccount;

	private Dialog progressDialog = null;

	/**
	 * Holds the most recently created instance for getCurrentActivity; each onCreate overwrites
	 * it.
	 */
	private static Activity currentActivity;

	public static Activity getCurrentActivity() {
		return currentActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.aj);

		currentActivity = this;

		// ShareSDK is initialized here, before onClick creates any Platform object.
		ShareSDK.initSDK(this);

		// Missing extras default to openAccount true and geekLayout false, which shows the account
		// panel.
		openAccount = getIntent().getBooleanExtra("openAccount", true);
		geekLayout = getIntent().getBooleanExtra("geeklayout", false);
		geeklayoutPanel = (LinearLayout) findViewById(R.id.ei);
		accountPanel = (LinearLayout) findViewById(R.id.en);

		if (geekLayout) {
			geeklayoutPanel.setVisibility(View.VISIBLE);
			accountPanel.setVisibility(View.GONE);
		} else {
			geeklayoutPanel.setVisibility(View.GONE);
			accountPanel.setVisibility(View.VISIBLE);
		}

		((TextView) findViewById(R.id.eh)).setOnClickListener(this);

		((ImageView) findViewById(R.id.bn)).setOnClickListener(this);
		((TextView) findViewById(R.id.em)).setOnClickListener(this);

		accountField = (EditText) findViewById(R.id.d2);
		passwordField = (EditText) findViewById(R.id.ej);
		showPasswordCheck = (CheckBox) findViewById(R.id.el);
		showPasswordCheck.setOnClickListener(this);
		((Button) findViewById(R.id.dd)).setOnClickListener(this);

		LinearLayout chinaPanel = (LinearLayout) findViewById(R.id.eo);
		LinearLayout overseasPanel = (LinearLayout) findViewById(R.id.er);

		if (CommonUtils.isChinese()) {
			chinaPanel.setVisibility(View.VISIBLE);
			overseasPanel.setVisibility(View.GONE);
		} else {
			chinaPanel.setVisibility(View.GONE);
			overseasPanel.setVisibility(View.VISIBLE);
		}

		((LinearLayout) findViewById(R.id.ep)).setOnClickListener(this);
		((LinearLayout) findViewById(R.id.eq)).setOnClickListener(this);
		((LinearLayout) findViewById(R.id.et)).setOnClickListener(this);
		((LinearLayout) findViewById(R.id.eu)).setOnClickListener(this);
		((LinearLayout) findViewById(R.id.es)).setOnClickListener(this);
		((TextView) findViewById(R.id.ev)).setOnClickListener(this);

		// One progress dialog is built here and shared by all four ShareSDK authorize calls;
		// onDestroy dismisses it if it is still showing.
		progressDialog = new Dialog(this, R.style.g8);
		progressDialog.setContentView(R.layout.a7);
		progressDialog.setCanceledOnTouchOutside(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Once an account is stored in settings, back simply closes the screen. Otherwise back first
	 * swaps the geek panel for the account panel, and closes only when the account panel is
	 * already visible.
	 */
	private void goBack() {
		if (MydroidApp.getSettings().getWpsAccount() != null)
			finish();
		else {
			if (accountPanel.getVisibility() == View.VISIBLE) {
				finish();
			} else {
				accountPanel.setVisibility(View.VISIBLE);
				geeklayoutPanel.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			goBack();
			// Returning true consumes the key, so the default back handling never finishes the
			// activity on its own.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bn:
			goBack();
			break;
		case R.id.eh:
			Intent registerIntent = new Intent(this, RegisterAct.class);
			startActivity(registerIntent);
			break;
		case R.id.em:
			Intent forgetIntent = new Intent(this, ForgetAct.class);
			startActivity(forgetIntent);
			break;
		case R.id.el:
			if (showPasswordCheck.isChecked()) {
				// Both branches keep TYPE_CLASS_TEXT and switch only the password variation, so
				// the typed text is kept while its visibility toggles.
				passwordField.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			} else {
				passwordField.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
			break;
		case R.id.dd:
			// Both values are trimmed, so a password made only of spaces counts as empty and is
			// rejected below.
			String account = accountField.getText().toString().trim();
			String password = passwordField.getText().toString().trim();
			
			// Check for special chars which are not allowed
			if (AndroidUtils.hasSpecialChars(account)) {
				Toast.makeText(this, R.string.ah, Toast.LENGTH_LONG).show();
				return;
			}

			if (password == null || password.length() <= 0) {
				Toast.makeText(this, R.string.dl, Toast.LENGTH_LONG).show();
				return;
			}

			// The typed account is passed as both the second and third argument, together with the
			// fixed source string "valvolio".
			LoginUtil.loginThirdParty(LoginAct.this,
					account, account, password, "valvolio", "",
					openAccount, true);

			break;
		// Each platform case builds a new Platform object per click and hands over the shared
		// progress dialog.
		case R.id.eq: {
			Platform sina = new SinaWeibo(LoginAct.this);
			LoginUtil.authorize(sina, LoginAct.this, openAccount, false,
					progressDialog);
		}
			break;
		case R.id.ep: {
			Platform qq = new QQ(LoginAct.this);
			LoginUtil.authorize(qq, LoginAct.this, openAccount, false,
					progressDialog);
		}
			break;
		case R.id.et: {
			Platform facebook = new Facebook(LoginAct.this);
			LoginUtil.authorize(facebook, LoginAct.this, openAccount,
					false, progressDialog);
		}
			break;
		case R.id.eu: {
			Platform twitter = new Twitter(LoginAct.this);
			LoginUtil.authorize(twitter, LoginAct.this, openAccount, false,
					progressDialog);
		}
			break;
		// Google sign-in goes through a chooser dialog rather than LoginUtil.authorize, but it
		// still receives openAccount.
		case R.id.es:
			SettingsDialogs.showGoogleAccountChooser(LoginAct.this, openAccount);
			break;
		// Shows the geek panel; goBack restores the account panel.
		case R.id.ev:
			geeklayoutPanel.setVisibility(View.VISIBLE);
			accountPanel.setVisibility(View.GONE);
			break;
		}
	}
}
