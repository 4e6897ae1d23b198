/*
 * Shows the signed-in account and its mobile data amount, and offers password change and sign-out.
 * onCreate fills the views from saved settings and shows the cached data amount at once.
 * loadMobileData then asks the server and overwrites that figure on success. The password-edit
 * button and account name are visible only when the saved wpsModify flag is set. Sign-out sends
 * the token to the server, clears the saved account, stops the internet service and notifies the
 * main screen.
 */
package com.valvolio.wps.activity.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.valvolio.Logger;
import com.valvolio.util.CommonUtils;
import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.R;
import com.valvolio.wps.activity.RealMainActivity;
import com.valvolio.wps.settings.PrefsStore;
import com.valvolio.wps.util.RequestHelper;
import com.valvolio.wps.util.ServiceController;
import com.valvolio.wps.util.UrlBuilder;

import org.json.JSONObject;

public class MyAccountAct extends Activity {

	/**
	 * Posts the saved token through RequestHelper with the two URLs from getMobileDataUrl. On
	 * Status 200, the new amount is cached in settings and formatted into dataAmountView. Errors
	 * and other statuses are only logged, so the cached figure stays on screen.
	 */
	public void loadMobileData(final TextView dataAmountView, Context context) {
		try {
			JSONObject json = new JSONObject();
			String mCode = CommonUtils.getDeviceId(context);
			String code = CommonUtils.md5(mCode, "YOUR_API_SALT");
			json.put("Code", code);
			json.put("Mcode", mCode);
			String sessionToken = MydroidApp.getSettings().getToken3g();
			json.put("Token", sessionToken);

			RequestHelper.ResponseCallback callback = new RequestHelper.ResponseCallback() {

				@Override
				public void onError(VolleyError error) {
					Logger.debug("error " + error.toString());
				}

				@Override
				public void onSuccess(JSONObject response) {
					try {
						Logger.info("data view mobile after " + response);
						int status = response.getInt("Status");
						if (status == 200) {
							long mobileData = response.getLong("Mobile");
							MydroidApp.getSettings().setUser3gData(mobileData);
							String dataAmount = CommonUtils.formatSize(mobileData);
							dataAmountView.setText(dataAmount);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			Logger.info("data view mobile befor json");
			RequestHelper.postJson(context, json, UrlBuilder.getMobileDataUrl(true), UrlBuilder.getMobileDataUrl(false), callback);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.debug(" e " + e.toString());
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ag);
		long data = MydroidApp.getSettings().getUser3gData();
		ImageView backBtn = (ImageView) findViewById(R.id.bn);
		TextView nickTextView = (TextView) findViewById(R.id.di);
		TextView userTextView = (TextView) findViewById(R.id.d2);
		String userName = MydroidApp.getSettings().getWpsAccount();
		String nickName = MydroidApp.getSettings().getWpsNickName();
		Logger.debug(" accountName " + userName + " nickName " + nickName);
		TextView dataAmountView = (TextView) findViewById(R.id.dj);
		dataAmountView.setText(CommonUtils.formatSize(data));
		loadMobileData(dataAmountView, this);
		// Empty or null names hide their view instead of showing a blank line.
		if (userName != null && !userName.equals("")) {
			userTextView.setText(userName);
		} else {
			userTextView.setVisibility(View.GONE);
		}

		if (nickName != null && !nickName.equals("")) {
			nickTextView.setText(nickName);
		} else {
			nickTextView.setVisibility(View.GONE);
		}

		backBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		final ImageView wpsEdit = (ImageView) findViewById(R.id.df);
		wpsEdit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(MyAccountAct.this, ModifyAct.class);
				startActivity(it);
			}
		});

		// This sets userTextView visibility again, so the wpsModify flag decides its final state,
		// not the name check above.
		if (MydroidApp.getSettings().isWpsModify()) {
			wpsEdit.setVisibility(View.VISIBLE);
			userTextView.setVisibility(View.VISIBLE);
		} else {
			wpsEdit.setVisibility(View.GONE);
			userTextView.setVisibility(View.GONE);
		}

		ImageView quitBtn = (ImageView) findViewById(R.id.de);
		quitBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// If any step throws, the catch only logs it and finish() is skipped, so this
				// screen stays open.
				try {
					PrefsStore settings = MydroidApp.getSettings();
					// The settings object is rebuilt if the app holds none, so sign-out can still
					// read the token and clear the account.
					if (settings == null) {
						settings = new PrefsStore(MyAccountAct.this);
						MydroidApp.setSettings(settings);
						settings = MydroidApp.getSettings();
					}
					// The token is read and sent before the saved account is cleared.
					String sessionToken = settings.getToken3g();
					RequestHelper.sendToken(MyAccountAct.this, sessionToken);
					settings.clearWpsAccount();
					RealMainActivity.startTime = 0;
					ServiceController.stopInternetService(MyAccountAct.this);
					Message msg = new Message();
					msg.what = 4;
					RealMainActivity.getInstance().getHandler().sendMessage(msg);
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
