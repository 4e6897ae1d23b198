/*
 * Lets a signed-in user change their password. onCreate wires the back and finish buttons. The
 * finish handler checks the three fields in order, and when all pass, modifyPasswordAsync runs
 * requestModifyPassword on a background task behind a progress dialog. The request carries md5
 * hashes of the old and new passwords and the account saved in settings. The returned Status picks
 * the toast, and on 200 the activity closes.
 */
package com.valvolio.wps.activity.login;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.valvolio.Logger;
import com.valvolio.task.BackgroundTask;
import com.valvolio.task.TaskListener;
import com.valvolio.util.CommonUtils;
import com.valvolio.util.NetworkUtil;
import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.R;
import com.valvolio.wps.util.UrlBuilder;

import org.json.JSONObject;

public class ModifyAct extends Activity {

	/**
	 * These are assigned at the end of onCreate. The click listener only reads them when clicked,
	 * by which time they are set.
	 */
	private EditText oldPasswordEdit, newPasswordEdit, confirmPasswordEdit;
	private Animation shakeAnimation;
	
	/**
	 * 提交用户修改的密码
	 */
	private void modifyPasswordAsync(final String account, final String oldPassword, final String newPassword) {

		BackgroundTask task = new BackgroundTask(new TaskListener() {

			private Dialog dialog = null;
			// -1 marks "no usable reply", which is kept apart from any Status the server sends.
			private int statusCode = -1;

			@Override
			public void onPreExecute(BackgroundTask task) {
				dialog = new Dialog(ModifyAct.this, R.style.g8);
				dialog.setContentView(R.layout.a7);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}

			@Override
			public void onBackground(BackgroundTask task) {
				// Runs off the UI thread. Only the int status passes from here to onSuccess.
				statusCode = requestModifyPassword(account, oldPassword, newPassword);
			}

			@Override
			public void onSuccess(BackgroundTask task) {
				try {
					// The early return still runs the finally block, so the dialog is dismissed on
					// this path too.
					if (statusCode == -1) {
						CommonUtils.showToast(ModifyAct.this, R.string.d2);
						return;
					}
					// 200 closes the screen and 401 has its own toast. Any other status gets the
					// generic error toast.
					if (statusCode == 200) {
						CommonUtils.showToast(ModifyAct.this, R.string.pwd_changed);
						ModifyAct.this.finish();
					} else if (statusCode == 401) {
						CommonUtils.showToast(ModifyAct.this, R.string.dk);
					} else {
						CommonUtils.showToast(ModifyAct.this, R.string.d2);
					}
				} catch (Exception e) {
					e.printStackTrace();
					CommonUtils.showToast(ModifyAct.this, R.string.d2);
				} finally {
					if (dialog != null && dialog.isShowing())
						dialog.dismiss();
				}
			}

			@Override
			public void onCancel(BackgroundTask task) {
				if (dialog != null && dialog.isShowing())
					dialog.dismiss();
			}
		}, false, false);
		task.start(this);
	}

	/**
	 * Posts the change-password request synchronously. Returns the reply's Status, or -1 when the
	 * reply is null or any step throws, for example a reply without a Status field.
	 */
	private int requestModifyPassword(final String account, final String oldPassword, final String newPassword) {

		try {
			JSONObject json = new JSONObject();
			String mCode = CommonUtils.getDeviceId(this);
			String code = CommonUtils.md5(mCode, "YOUR_API_SALT");
			json.put("Code", code);
			json.put("Mcode", mCode);
			json.put("Opwd", CommonUtils.md5(oldPassword));
			json.put("Npwd", CommonUtils.md5(newPassword));
			json.put("Account", account);
			JSONObject response = NetworkUtil.postJson(UrlBuilder.getChangePwdUrl(), null, json, true);
			Logger.info("modify password json");
			Logger.info("modify password " + response);
			if (response != null) {
				return response.getInt("Status");
			} else {
				return -1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Shakes the invalid field and shows msgId as a toast. shakeAnimation must already be loaded
	 * in onCreate before this is called.
	 */
	public void showErrorAt(View field, int msgId) {

		// Shake animation
		field.startAnimation(shakeAnimation);
		Toast.makeText(this, msgId, Toast.LENGTH_SHORT).show();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.af);
		// Load the shake animation
		shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.z);
		ImageView backBtn = (ImageView) findViewById(R.id.bn);
		backBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button finishBtn = (Button) findViewById(R.id.dd);
		finishBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Inputs are trimmed first, and checking stops at the first failure. The old
				// password must be non-empty. The new one must be 6 to 16 ASCII letters or digits,
				// so "abc12" fails and "abc123" passes. The confirmation must equal the new
				// password.
				String oldPassword = oldPasswordEdit.getText().toString().trim();
				String newPassword = newPasswordEdit.getText().toString().trim();
				String confirmPassword = confirmPasswordEdit.getText().toString().trim();
				if (oldPassword == null || oldPassword.length() == 0) {
					oldPasswordEdit.requestFocus();
					oldPasswordEdit.setCursorVisible(true);
					showErrorAt(oldPasswordEdit, R.string.dm);
				} else if (newPassword == null || newPassword.length() == 0) {
					newPasswordEdit.requestFocus();
					newPasswordEdit.setCursorVisible(true);
					showErrorAt(newPasswordEdit, R.string.dm);
				} else if (!newPassword.matches("[0-9a-zA-Z]{6,16}")) {
					newPasswordEdit.requestFocus();
					newPasswordEdit.setCursorVisible(true);
					showErrorAt(newPasswordEdit, R.string.dm);
				} else if (confirmPassword == null || confirmPassword.length() == 0) {
					confirmPasswordEdit.requestFocus();
					confirmPasswordEdit.setCursorVisible(true);
					showErrorAt(confirmPasswordEdit, R.string.dm);
				} else if (!confirmPassword.equals(newPassword)) {
					confirmPasswordEdit.requestFocus();
					confirmPasswordEdit.setCursorVisible(true);
					showErrorAt(confirmPasswordEdit, R.string.dn);
				} else {
					// The account comes from saved settings, not from the form.
					modifyPasswordAsync(MydroidApp.getSettings().getWpsAccount(), oldPassword, newPassword);
				}
			}
		});

		oldPasswordEdit = (EditText) findViewById(R.id.d6);
		newPasswordEdit = (EditText) findViewById(R.id.d9);
		confirmPasswordEdit = (EditText) findViewById(R.id.db);
	}
}
