package com.valvolio.wps.activity.login.google_login;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.valvolio.wps.activity.login.LoginUtil;

/**
 * Google sign-in with another account: the system account chooser (which can add an account)
 * picks a Google account, which then signs in as the Google chooser in SettingsDialogs does.
 */
public class GoogleDriveLoginActivity extends Activity {

	private static final int REQUEST_ACCOUNT = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" }, null, null, null, null);
			startActivityForResult(intent, REQUEST_ACCOUNT);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String account = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
		if (requestCode != REQUEST_ACCOUNT || resultCode != RESULT_OK || account == null) {
			finish();
			return;
		}
		LoginUtil.loginThirdParty(this, account, account, "google_" + account, "google", account, true, false);
	}
}
