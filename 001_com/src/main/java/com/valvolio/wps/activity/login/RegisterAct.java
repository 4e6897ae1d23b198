/*
 * Creates a new e-mail account on the server. The register button calls attemptRegister, which
 * validates the form fields in order. If all pass, it posts a sign-up request on a background task
 * behind a progress dialog. On Status 200, the reply's e-mail, token and data amount are saved
 * with the typed nickname. The internet service then starts, any open LoginAct is finished,
 * MyAccountAct opens and the main screen is notified. Status 201 and other statuses show toasts.
 */
package com.valvolio.wps.activity.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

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

import org.json.JSONObject;

/**
 * 第一次注册填写用户信息界面
 * 
 */
public class RegisterAct extends Activity {

	/**
	 * These are bound in onCreate before the register button can call attemptRegister.
	 */
	private EditText emailEdit, passwordEdit, confirmPasswordEdit, nameEdit;
	private Button registerButton;
	private Animation shakeAnimation;

	/**
	 * Reads the four fields trimmed, then validates them in order. The first failure shakes that
	 * field and shows a toast. The nickname is optional, but every other field must be filled and
	 * valid.
	 */
	public void attemptRegister() {

		String email = emailEdit.getText().toString().trim();
		String password = passwordEdit.getText().toString().trim();
		String confirmPassword = confirmPasswordEdit.getText().toString().trim();
		String nickName = nameEdit.getText().toString().trim();

		passwordEdit = (EditText) findViewById(R.id.ej);
		confirmPasswordEdit = (EditText) findViewById(R.id.ew);
		nameEdit = (EditText) findViewById(R.id.ex);

		if (email == null || email.length() == 0) {
			emailEdit.requestFocus();
			emailEdit.setCursorVisible(true);
			showErrorAt(emailEdit, R.string.bm);
		} else if (!email.matches("^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$")) {
			emailEdit.requestFocus();
			emailEdit.setCursorVisible(true);
			showErrorAt(emailEdit, R.string.by);
		} else if (password == null || password.length() == 0) {
			passwordEdit.requestFocus();
			passwordEdit.setCursorVisible(true);
			showErrorAt(passwordEdit, R.string.dm);
		} else if (!password.matches("[0-9a-zA-Z]{6,16}")) {
			passwordEdit.requestFocus();
			passwordEdit.setCursorVisible(true);
			showErrorAt(passwordEdit, R.string.dm);
		} else if (confirmPassword == null || confirmPassword.length() == 0) {
			confirmPasswordEdit.requestFocus();
			confirmPasswordEdit.setCursorVisible(true);
			showErrorAt(confirmPasswordEdit, R.string.dm);
		} else if (!confirmPassword.matches("[0-9a-zA-Z]{6,16}") || !confirmPassword.equals(password)) {
			passwordEdit.requestFocus();
			passwordEdit.setCursorVisible(true);
			showErrorAt(passwordEdit, R.string.dn);
		} else if (nickName != null && nickName.length() > 0 && !nickName.matches("[0-9a-zA-Z]{2,16}")) {
			nameEdit.requestFocus();
			nameEdit.setCursorVisible(true);
			showErrorAt(nameEdit, R.string.c1);
		}

		else {

			BackgroundTask task = new BackgroundTask(new TaskCallback() {

				private Dialog progressDialog = null;
				private JSONObject response = null;

				@Override
				public void onStart(BackgroundTask task) {
					progressDialog = new Dialog(RegisterAct.this, R.style.g8);
					progressDialog.setContentView(R.layout.a7);
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.show();
				}

				@Override
				public void onRun(BackgroundTask task) {
					try {
						JSONObject json = new JSONObject();
						String mCode = CommonUtils.getDeviceId(RegisterAct.this);
						String code = CommonUtils.md5(mCode, "YOUR_API_SALT");
						json.put("Code", code);
						json.put("Mcode", mCode);
						// The e-mail is sent as both Account and Email, and the password is sent
						// as its md5 hash.
						json.put("Account", email);
						json.put("Password", CommonUtils.md5(password));
						json.put("Email", email);
						json.put("Name", nickName);
						json.put("Model", Build.MODEL);
						// Any exception leaves response null, which onFinish reports with the
						// generic error toast.
						response = NetworkUtil.postJson(UrlBuilder.getSignUpUrl(), null, json, true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFinish(BackgroundTask task) {
					try {
						Logger.debug("register");
						if (response == null) {
							CommonUtils.showToast(RegisterAct.this, R.string.d2);
						} else {
							int status = response.getInt("Status");
							if (status == 200) {
								String account = response.getString("Account");
								String wpsEmail = response.getString("Email");
								String token = response.getString("Token");
								long data3gLen = response.getLong("Mobile");
								// The reply's Email is saved as the account name, together with
								// the nickname typed in the form.
								MydroidApp.getSettings().saveWpsAccount(wpsEmail, nickName, token, data3gLen);
								ServiceController.startInternetService(RegisterAct.this);
								if (LoginAct.getCurrentActivity() != null) {
									LoginAct.getCurrentActivity().finish();
								}
								// New accounts always get wpsModify set, so MyAccountAct shows the
								// password-edit control and account name.
								MydroidApp.getSettings().setWpsModify(true);
								Intent it1 = new Intent(RegisterAct.this, MyAccountAct.class);
								RegisterAct.this.startActivity(it1);
								Message msg = new Message();
								msg.what = 4;
								RealMainActivity.getInstance().getHandler().sendMessage(msg);
								RegisterAct.this.finish();
							} else if (status == 201) {
								CommonUtils.showToast(RegisterAct.this, R.string.bo);
							} else {
								CommonUtils.showToast(RegisterAct.this, R.string.d2);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						CommonUtils.showToast(RegisterAct.this, R.string.d2);
					} finally {
						// The finally block dismisses the dialog on every path, including
						// exceptions from parsing or navigation.
						if (progressDialog != null && progressDialog.isShowing())
							progressDialog.dismiss();
					}
				}

				@Override
				public void onCancel(BackgroundTask task) {
					if (progressDialog != null && progressDialog.isShowing())
						progressDialog.dismiss();
				}
			}, false, false);
			task.start(this);
		}
	}

	/**
	 * Shakes the invalid field and shows msgId as a toast. It relies on shakeAnimation being
	 * loaded in onCreate.
	 */
	public void showErrorAt(View field, int msgId) {

		// Shake animation
		field.startAnimation(shakeAnimation);
		Toast.makeText(this, msgId, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ak);
		// Load the shake animation
		shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.z);

		ImageView backBtn = (ImageView) findViewById(R.id.bn);
		backBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		emailEdit = (EditText) findViewById(R.id.d2);
		passwordEdit = (EditText) findViewById(R.id.ej);
		confirmPasswordEdit = (EditText) findViewById(R.id.ew);
		nameEdit = (EditText) findViewById(R.id.ex);
		registerButton = (Button) findViewById(R.id.dd);
		registerButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				attemptRegister();
			}
		});

	}
}
