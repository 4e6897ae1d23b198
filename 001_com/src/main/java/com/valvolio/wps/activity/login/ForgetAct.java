/*
 * Runs a password-reset screen that checks a typed email against a pattern and, when it matches,
 * sends a reset request through a BackgroundTask while a modal progress dialog is shown. The task
 * listener keeps result and dialog as fields shared by its callbacks: onPreExecute shows the
 * dialog, onBackground fills result through postResetRequest, and onSuccess reads it, shows a
 * toast chosen by the returned "Status" and closes the dialog.
 */
package com.valvolio.wps.activity.login;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.valvolio.task.BackgroundTask;
import com.valvolio.task.TaskListener;
import com.valvolio.util.CommonUtils;
import com.valvolio.util.NetworkUtil;
import com.valvolio.wps.R;
import com.valvolio.wps.util.UrlBuilder;

import org.json.JSONObject;

public class ForgetAct extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ae);

		((ImageView) findViewById(R.id.bn))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		final EditText emailField = (EditText) findViewById(R.id.d2);

		((Button) findViewById(R.id.d4))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final String email = emailField.getText().toString();
						if (email == null || !email.matches("^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$")) {
							Toast.makeText(ForgetAct.this, R.string.bm,
									Toast.LENGTH_LONG).show();
						} else {
							sendResetEmail(email);
						}
					}
				});
	}

	private void sendResetEmail(final String email) {
		BackgroundTask task = new BackgroundTask(new TaskListener() {
			// Stays null when postResetRequest catches an exception, and onSuccess then shows the
			// generic error toast.
			private JSONObject result = null;
			private Dialog dialog = null;

			@Override
			public void onPreExecute(BackgroundTask task) {
				dialog = new Dialog(ForgetAct.this, R.style.g8);
				dialog.setContentView(R.layout.a7);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}

			@Override
			public void onBackground(BackgroundTask task) {
				result = postResetRequest(email);
			}

			@Override
			public void onSuccess(BackgroundTask task) {
				try {
					if (result == null) {
						CommonUtils
								.showToast(ForgetAct.this, R.string.d2);
					} else {
						// A missing "Status" throws, which the catch turns into the generic error
						// toast. Codes other than 200, 404 and 500 show no toast, but the dialog
						// still closes.
						int code = result.getInt("Status");
						if (code == 200) {
							CommonUtils.showToast(
									ForgetAct.this, R.string.fi);
						} else if (code == 404) {
							CommonUtils.showToast(
									ForgetAct.this, R.string.c5);
						} else if (code == 500) {
							CommonUtils
									.showToast(ForgetAct.this, R.string.d2);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					CommonUtils.showToast(ForgetAct.this, R.string.d2);
				} finally {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			}

			@Override
			public void onCancel(BackgroundTask task) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}

		}, false, false);
		task.start(this);
	}

	/**
	 * The body carries the MD5 of the device id combined with a fixed key, the device id itself,
	 * the language code and the email. Any exception is caught and null is returned, which
	 * onSuccess handles.
	 */
	private JSONObject postResetRequest(String email) {
		JSONObject json = null;
		try {
			JSONObject data = new JSONObject();
			String mcode = CommonUtils.getDeviceId(this);
			data.put("Code",
					CommonUtils
							.md5(mcode, "CODE_KEY_PLACEHOLDER"));
			data.put("Mcode", mcode);
			data.put("Lang", CommonUtils.getLanguageCode());
			data.put("Email", email);
			json = NetworkUtil.postJson(UrlBuilder.getResetPwdUrl(),
					null, data, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}
}
