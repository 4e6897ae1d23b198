/*
 * Signs a user in to the server with an account from a third-party platform. authorize checks
 * connectivity, drops any stored platform session and registers a listener. When the platform
 * reports the user, the listener passes the user's id and name to loginThirdParty, which posts a
 * JSON sign-in request on a background task while a modal progress dialog is shown. When the task
 * finishes, handleLoginResponse reads the reply. On Status 200 it saves the account and token into
 * the app settings, optionally opens MyAccountAct, finishes the calling activity and starts the
 * internet service.
 */
package com.valvolio.wps.activity.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Message;
import android.widget.Toast;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.twitter.Twitter;

import com.valvolio.Logger;
import com.valvolio.downloader.BackgroundTask;
import com.valvolio.downloader.TaskCallback;
import com.valvolio.util.CommonUtils;
import com.valvolio.util.NetworkUtil;
import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.R;
import com.valvolio.wps.activity.RealMainActivity;
import com.valvolio.wps.util.ServiceController;
import com.valvolio.wps.util.UrlBuilder;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 第三方登陆工具类
 * 
 */
public class LoginUtil {

	/**
	 * Builds and sends the sign-in request for a third-party account. The type argument chooses
	 * the Type field and how Password is made. For Sina Weibo, Twitter, Facebook and QQ, the
	 * password argument is ignored and Password is the md5 of a lowercase prefix plus the account.
	 * For example, Twitter.NAME with account 42 gives md5("twitter_42"). Any other type sends the
	 * md5 of the given password. The activity must be non-null, because runOnUiThread is called on
	 * it directly.
	 */
	public static void loginThirdParty(final Activity activity, final String account, final String email, final String password, final String type, final String name,
			final boolean openAccount, final boolean wpsModify) {

		BackgroundTask task = new BackgroundTask(new TaskCallback() {

			// These fields are per-request state shared between the callbacks: onRun fills
			// response, and onFinish reads it and dismisses progressDialog.
			private Dialog progressDialog = null;
			private JSONObject response = null;

			@Override
			public void onStart(BackgroundTask task) {

				progressDialog = new Dialog(activity, R.style.g8);
				progressDialog.setContentView(R.layout.a7);
				progressDialog.setCanceledOnTouchOutside(false);
				// The dialog is shown only while the activity is alive, so it is never attached to
				// a window that is going away.
				if (activity != null && !activity.isFinishing())
					progressDialog.show();
			}

			@Override
			public void onRun(BackgroundTask task) {
				try {
					JSONObject json = new JSONObject();
					
					// Code is the two-argument md5 of the device id with a fixed second string,
					// and both the id and its hash are sent.
					String mCode = CommonUtils.getDeviceId(activity);
					String code = CommonUtils.md5(mCode, "YOUR_API_SALT");
					json.put("Code", code);
					json.put("Mcode", mCode);
					
					json.put("Account", account);
					json.put("Email", email);
					json.put("Name", name);
					String typeName = type;
					if (type.equals(SinaWeibo.NAME)) {
						typeName = "weibo";
						String passTmp = "weibo_" + account;
						String password2 = CommonUtils.md5(passTmp);
						json.put("Password", password2);
					} else if (type.equals(Twitter.NAME)) {
						typeName = "twitter";
						String passTmp = "twitter_" + account;
						String password2 = CommonUtils.md5(passTmp);
						json.put("Password", password2);
					} else if (type.equals(Facebook.NAME)) {
						typeName = "facebook";
						String passTmp = "facebook_" + account;
						String password2 = CommonUtils.md5(passTmp);
						json.put("Password", password2);
					} else if (type.equals(QQ.NAME)) {
						typeName = "qq";
						String passTmp = "qq_" + account;
						String password2 = CommonUtils.md5(passTmp);
						json.put("Password", password2);
					} else {
						json.put("Password", CommonUtils.md5(password));
					}

					json.put("Type", typeName);
					json.put("Model", Build.MODEL);
					Logger.debug(" loginactutil befor  " + " Login address " + UrlBuilder.getSignInUrl());
					// This is a blocking call on the task thread. Any exception above leaves
					// response null, which handleLoginResponse reports with an error toast.
					response = NetworkUtil.postJson(UrlBuilder.getSignInUrl(), null, json, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFinish(BackgroundTask task) {
				try {
					// The finally block dismisses the dialog even when parsing the reply throws.
					handleLoginResponse(response, activity, name, wpsModify, openAccount);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (progressDialog != null && activity != null && !activity.isFinishing())
						progressDialog.dismiss();
				}
			}

			@Override
			public void onCancel(BackgroundTask task) {
				if (progressDialog != null && activity != null && !activity.isFinishing())
					progressDialog.dismiss();
			}
		}, false, false);
		
		// The task is started through the UI thread, so callers on any thread get the same start
		// path.
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				task.start(activity);
			}
		});
		
	}

	/**
	 * Starts third-party authorization on plat and shows the dialog, if one is given, while it
	 * runs. With no network, it shows a toast and returns without touching plat. A still-valid
	 * stored account is removed first, so the user goes through authorization again instead of
	 * reusing the old session.
	 */
	public static void authorize(Platform plat, final Activity activity, final boolean openAccount, final boolean wpsModify, final Dialog dialog) {
		if (!CommonUtils.isNetworkConnected(activity)) {
			Toast.makeText(activity, R.string.d9, Toast.LENGTH_LONG).show();
			return;
		}

		if (plat.isValid()) {
			plat.removeAccount();
		}

		plat.setPlatformActionListener(new PlatformActionListener() {

			@Override
			public void onComplete(Platform plat, int action, HashMap res) {
				Logger.info("auth onComplete " + res.toString());

				CommonUtils.showToastOnUi(R.string.an);
				String userId = plat.getDb().getUserId();
				String userName = plat.getDb().getUserName();
				Logger.info("plat " + plat + "第三方登陆" + "----- userId" + userId);
				String password2 = plat.getName().toLowerCase() + "_" + userId;

				// Only GooglePlus sends its user name as the email; every other platform sends an
				// empty email.
				String email = "";
				if (plat.getName().equals("GooglePlus")) {
					email = userName;
				}
				loginThirdParty(activity, userId, email, password2, plat.getName(), userName, openAccount, wpsModify);

			}

			@Override
			public void onError(Platform platform, int action, Throwable t) {
				Logger.info(" auth error " + t.toString());
				// A failed authorization drops the partially stored account, so the next attempt
				// starts fresh.
				if (action == Platform.ACTION_AUTHORIZING) {
					platform.removeAccount();
				}
				if (dialog != null && dialog.isShowing())
					dialog.dismiss();
			}

			@Override
			public void onCancel(Platform platform, int action) {
				Logger.info("auth onCancel " + action);
				CommonUtils.showToastOnUi(R.string.am);
				if (dialog != null && dialog.isShowing())
					dialog.dismiss();
			}
		});

		plat.SSOSetting(false);
		// Requests the user's info, which drives authorization. The outcome arrives at one of the
		// three listener callbacks above.
		plat.showUser(null);
		Logger.debug("authing--------------------------");
		if (dialog != null)
			dialog.show();
	}

	/**
	 * Handles the sign-in reply on the UI thread. A null reply shows an error toast. Status 200
	 * needs Account, Token and Mobile fields, otherwise a JSONException reaches the caller. Status
	 * 500 and every other status each show their own toast. The nickName passed in is saved, not a
	 * name from the server.
	 */
	public static void handleLoginResponse(JSONObject response, final Activity activity, String nickName, final boolean wpsModify, final boolean openAccount) throws JSONException {
		Logger.debug("loginactutil after");
		if (response == null) {
			CommonUtils.showToast(activity, R.string.d2);
		} else {
			int status = response.getInt("Status");
			if (status == 200) {
				String account = response.getString("Account");
				String token = response.getString("Token");
				long data3gLen = response.getLong("Mobile");
				// Mobile is stored as the data amount with the account and token. wpsModify
				// decides whether MyAccountAct shows the password-edit control.
				MydroidApp.getSettings().saveWpsAccount(account, nickName, token, data3gLen);
				MydroidApp.getSettings().setWpsModify(wpsModify);
				if (openAccount) {
					Intent it1 = new Intent(activity, MyAccountAct.class);
					activity.startActivity(it1);
				}
				// The caller is finished even when MyAccountAct opens, so going back does not
				// return to it.
				activity.finish();
				ServiceController.startInternetService(activity);
				try {
					// The main screen is notified only if its instance exists. A failure here is
					// ignored because the sign-in is already saved.
					if (RealMainActivity.getInstance() != null) {
						Message msg = new Message();
						msg.what = 4;
						RealMainActivity.getInstance().getHandler().sendMessage(msg);
					}
				} catch (Exception e) {
				}
			} else if (status == 500) {
				CommonUtils.showToast(activity, R.string.bp);
			} else {
				CommonUtils.showToast(activity, R.string.cs);
			}
		}
	}
}
