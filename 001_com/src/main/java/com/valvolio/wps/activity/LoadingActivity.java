/*
 * Shows an animated logo splash that closes itself after a timeout. Depending on the launching
 * intent, it either performs a scan login or passes a session straight to
 * RealMainActivity.onAuthResult. onCreate reads the is_scanner and server_session extras.
 * loginWithScanner posts the scan and reacts to the response, which may finish the screen early
 * and open the login dialog. A static field exposes the running instance through getInstance.
 */
package com.valvolio.wps.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.valvolio.Logger;
import com.valvolio.connect.packet.proxy3g.InternetService;
import com.valvolio.connect.webserver.session.AuthState;
import com.valvolio.util.CommonUtils;
import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.R;
import com.valvolio.wps.util.RequestHelper;
import com.valvolio.wps.util.UrlBuilder;
import com.valvolio.wps.view.SettingsDialogs;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class LoadingActivity extends Activity {

	/**
	 * Milliseconds before the Timer finishes the screen. loginWithScanner raises it to 20000 when
	 * a stored token exists; this takes effect only because onCreate schedules the timer after
	 * that call.
	 */
	private long time_out = 10000;

	/**
	 * Set in onCreate and cleared in onStop and by the timer, so getInstance returns null whenever
	 * no loading screen is active.
	 */
	private static LoadingActivity loading = null;

	/**
	 * A 1×1 scale keeps the source width and height; the copy is drawn with filtering.
	 */
	private Bitmap copyBitmap(Bitmap bitmap) {
		Matrix m = new Matrix();
		m.postScale(1, 1); // 长和宽放大缩小的比例
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), m, true);
	}

	public static LoadingActivity getInstance() {
		return loading;
	}

	/**
	 * Sends the scanned session with the device id, server address and stored token. On Status
	 * 200, a mobile login with no token, or with a token but no InternetService connection, closes
	 * this screen and opens the login dialog; with both, the browser comes through the relay, whose
	 * login takes the scanned session. A login that is not mobile makes the session the auth token.
	 */
	private void loginWithScanner(final String serverSession, final Activity activity) {
		try {
			String server_ip = RealMainActivity.getServerUrl(activity);
			String mcode = CommonUtils.getDeviceId(activity);
			String code = CommonUtils.md5(mcode, "CODE_SALT_PLACEHOLDER");

			final JSONObject params = new JSONObject();
			params.put("Code", code);
			params.put("MCode", mcode);

			params.put("Scan", serverSession);

			params.put("IP", server_ip);

			String token3G = MydroidApp.getSettings().getToken3g();
			// A missing token is sent as an empty string. A present token doubles the timeout from
			// 10 s to 20 s.
			if (token3G == null) {
				token3G = "";
			} else {
				time_out = 20000;
			}

			// Final copy so the callback can tell whether a token was sent.
			final String savedToken = token3G;

			params.put("Token", token3G);

			RequestHelper.ResponseCallback callback = new RequestHelper.ResponseCallback() {

				@Override
				public void onSuccess(JSONObject jsonObject) {
					try {

						Logger.info("login scanner res ========="
								+ jsonObject);

						int status = jsonObject.getInt("Status");

						if (status == 200) {
							// Every 200 response stores the scanned session as AuthState.username
							// before the branches below.
							AuthState.username = serverSession;

							final boolean mobile = jsonObject
									.getBoolean("Mobile");

							if (mobile && savedToken.equals("")) {
								activity.finish();

								SettingsDialogs.showLoginDialog(
										RealMainActivity.getInstance(),
										serverSession);
							} else if (mobile && savedToken.length() > 0) {
								// With a token and a live InternetService connection, nothing more
								// happens here and the screen waits for its timer.
								if (InternetService.connection == null) {
									activity.finish();

									SettingsDialogs.showLoginDialog(
											RealMainActivity.getInstance(),
											serverSession);
								}
							} else {
								Logger.debug("scanner out " + serverSession);
								AuthState.setToken(serverSession);
							}
						} else if (status == 500 || status == 404) {
							CommonUtils.showToast(activity, R.string.e7);
						}

					} catch (Exception e) {
						e.printStackTrace();
						CommonUtils.showToast(activity, R.string.dr);
						activity.finish();
					}
				}

				@Override
				public void onError(VolleyError error) {
					CommonUtils.showToast(activity, R.string.dr);
					activity.finish();
				}
			};

			String url = UrlBuilder.getQrUrl();
			Logger.info("login scanner befor ========="
					+ " address "
					+ url);

			// The same QR URL is passed for both addresses.
			RequestHelper.postJson(activity, params, url, url, callback);
		} catch (Exception e) {
			e.printStackTrace();
			CommonUtils.showToast(activity, R.string.dr);
			activity.finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.ad);

		loading = this;

		ImageView logo = (ImageView) findViewById(R.id.d0);
		Bitmap source = BitmapFactory.decodeResource(getResources(),
				R.drawable.cv);
		Bitmap bitmap = copyBitmap(source);
		logo.setImageBitmap(bitmap);

		Animation logoAlfaAnimation = AnimationUtils.loadAnimation(this,
				R.anim.k);
		logoAlfaAnimation.setDuration(500);
		LinearInterpolator interpolator = new LinearInterpolator();// 线性变化

		logoAlfaAnimation.setInterpolator(interpolator);// 设置动画的类型

		Timer t = new Timer();

		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				LoadingActivity.this.finish();
				loading = null;
			}
		};

		logo.startAnimation(logoAlfaAnimation);

		// A scanner launch logs in through loginWithScanner. Otherwise a non-null session is
		// reported to RealMainActivity as RESULT_OK. With no intent or session, only the timer
		// runs.
		Intent i = getIntent();
		if (i != null) {
			final String serverSession = i.getStringExtra("server_session");
			boolean isScanner = i.getBooleanExtra("is_scanner", false);
			if (isScanner) {
				loginWithScanner(serverSession, this);
			} else if (serverSession != null) {
				RealMainActivity.onAuthResult(Activity.RESULT_OK,
						serverSession);
			}
		}

		// Scheduled last so that a timeout raised by loginWithScanner is the one used.
		t.schedule(task, time_out);
	}

	@Override
	protected void onStop() {
		super.onStop();
		loading = null;
	}
}
