/*
 * Collects a name, email, message and an optional image from the user and posts them as JSON
 * feedback. onCreate wires the views, and setupValidation adds checks that run when a field loses
 * focus. The submit button runs submitFeedback, which validates and trims the fields before
 * sendFeedback starts a BackgroundTask. That task shows a progress dialog, builds the payload in
 * onRun (buildAttachments reads attachmentFile) and posts it through RequestHelper. attachmentFile
 * is shared state: onActivityResult sets it after the gallery picker returns, and
 * showImagePickerDialog can clear it.
 */
package com.valvolio.wps.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.valvolio.GFile.FileUtils;
import com.valvolio.Logger;
import com.valvolio.dialog.WpsDialog;
import com.valvolio.downloader.BackgroundTask;
import com.valvolio.downloader.TaskCallback;
import com.valvolio.util.CommonUtils;
import com.valvolio.util.PackageUtils;
import com.valvolio.wps.R;
import com.valvolio.wps.UpdateCheckThread;
import com.valvolio.wps.util.RequestHelper;
import com.valvolio.wps.util.UrlBuilder;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends Activity {
	private EditText emailField;
	private EditText messageField;
	private TextView nameField;
	private Animation shakeAnimation;
	private ImageView backButton;
	private ImageView submitButton;
	private ImageView attachImage;

	/**
	 * Request code used both to start the gallery picker and to recognise its result in
	 * onActivityResult.
	 */
	private int pickImageRequest = 10;

	/**
	 * Null means no image is attached. buildAttachments then sends an empty array, and a tap on
	 * the image opens the picker directly instead of the choice dialog.
	 */
	private File attachmentFile = null;

	/**
	 * Shown only when an image is already attached. Item 0 relaunches the gallery picker and item
	 * 1 drops the attachment and restores the placeholder drawable. The dialog is dismissed after
	 * either choice.
	 */
	private void showImagePickerDialog(final int viewId) {

		final WpsDialog.Builder builder = new WpsDialog.Builder(this);
		builder.setTitle(R.string.f0);

		builder.setItemsFromResource(R.array.a, -1,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case 0:
									Intent intent = new Intent(
											Intent.ACTION_PICK,
											MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
									startActivityForResult(intent,
											pickImageRequest);
									break;
								case 1:
									attachmentFile = null;
									attachImage.setImageResource(R.drawable.dz);
									break;
								}
								builder.dismiss();
							}
						});

		builder.setPositiveButton(R.string.as, null);
		builder.create().show();
	}

	/**
	 * Runs the upload on a BackgroundTask with a modal progress dialog. onStart builds and shows
	 * the dialog, and onRun assembles the payload and hands it to RequestHelper.postJson. onFinish
	 * and onCancel dismiss the dialog if it is still showing. The response callback finishes the
	 * activity only on Status 200.
	 */
	private void sendFeedback(final Activity activity,
			final String feedbackContent, final String email,
			final String username, final String subject) {
		new BackgroundTask(new TaskCallback() {
			// Kept across callbacks so the cancel button, the response handler, onFinish and
			// onCancel all dismiss the same dialog instance.
			private WpsDialog dialog = null;

			@Override
			public void onStart(BackgroundTask task) {
				final WpsDialog.Builder b = new WpsDialog.Builder(activity);
				b.setTitle(R.string.ed);

				LayoutInflater inflater = LayoutInflater.from(activity);
				View view = inflater.inflate(R.layout.a7, null);
				b.setCustomView(view);

				// This button only dismisses the dialog and shows the failure toast. It does not
				// cancel the BackgroundTask.
				b.setNegativeButton(R.string.as,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface di,
									int which) {

								if (null != dialog
										&& dialog.isShowing()) {
									dialog.dismiss();
								}
								CommonUtils.showToastOnUi(R.string.dr);
							}
						});
				dialog = b.create();
				// Touching outside cannot dismiss it, so the negative button is the only
				// user-driven way to close it.
				dialog.setCanceledOnTouchOutside(false);

				if (!activity.isFinishing() && !activity.isFinishing()
						&& !dialog.isShowing()) {
					dialog.show();
				}
			}

			@Override
			public void onRun(BackgroundTask task) {
				try {
					// Feedback body: Os is the numeric SDK level, Device the model string, and Ver
					// the version name of the current package.
					JSONObject feedbackData = new JSONObject();
					feedbackData.put("UserName", username);
					feedbackData.put("Email", email);
					feedbackData.put("Subject", subject);
					feedbackData.put("Message", feedbackContent);
					feedbackData.put("Os", Build.VERSION.SDK_INT);
					feedbackData.put("Device", Build.MODEL);
					feedbackData.put("Channel",
							UpdateCheckThread.channel);
					String pkg = PackageUtils.getCurrentPackageName(activity,
							getPackageManager());
					String version = PackageUtils.getVersionName(pkg,
							getPackageManager());
					feedbackData.put("Ver", version);

					// An empty array when no image is attached.
					feedbackData.put("Attachments", buildAttachments());

					// Envelope: Mcode is the device id, Code is an MD5 of it from CommonUtils.md5
					// with a fixed salt, and Data nests the feedback object.
					JSONObject params = new JSONObject();
					String mcode = CommonUtils.getDeviceId(activity);
					String code = CommonUtils.md5(mcode, "CODE_SALT_PLACEHOLDER");
					params.put("Mcode", mcode);
					params.put("Code", code);
					params.put("Pid", "wps");
					String strLang = CommonUtils.getLanguageCode();
					params.put("Lang", strLang);
					params.put("Data", feedbackData);

					RequestHelper.ResponseCallback callback = new RequestHelper.ResponseCallback() {

						@Override
						public void onSuccess(JSONObject jsonObject) {
							Logger.debug("/feedback/ after "
									+ jsonObject);

							try {
								// getInt throws if Status is missing or not numeric. The catch
								// below then only prints the error, with no toast.
								int status = jsonObject.getInt("Status");

								// Only 200 counts as success: toast, close the dialog, finish the
								// activity. Any other status keeps the form open so the user can
								// send again.
								if (status == 200) {
									CommonUtils.showToastOnUi(R.string.bv);

									if (dialog != null && dialog.isShowing()) {
										dialog.dismiss();
									}

									activity.finish();
								} else {
									CommonUtils.showToastOnUi(R.string.dr);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onError(VolleyError error) {
							Logger.debug("/feedback/ after "
									+ error);
							CommonUtils.showToastOnUi(R.string.dr);
						}
					};

					Logger.debug("/feedback/ befor "
							+ params);

					// Both getFeedbackUrl(true) and getFeedbackUrl(false) are handed over;
					// RequestHelper decides how the two are used.
					RequestHelper.postJson(activity, params,
							UrlBuilder.getFeedbackUrl(true),
							UrlBuilder.getFeedbackUrl(false), callback);

				} catch (Exception e) {
					// A failure while building the JSON is only printed. No toast is shown and
					// nothing is sent.
					e.printStackTrace();
				}
			}

			@Override
			public void onFinish(BackgroundTask task) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}

			}

			@Override
			public void onCancel(BackgroundTask task) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		}, false, false).start(activity);
	}

	/**
	 * Decodes the file into a full Bitmap, re-encodes it as JPEG at quality 10 on the 0–100 scale
	 * to shrink the payload, and returns the bytes as Base64. Base64.DEFAULT wraps lines, so the
	 * string contains newlines.
	 */
	public String encodeImageBase64(String path) {
		Bitmap bitmap = BitmapFactory.decodeFile(path);

		java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();

		bitmap.compress(Bitmap.CompressFormat.JPEG, 10, baos);

		return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == pickImageRequest) {

			if (resultCode == RESULT_OK && data != null) {
				Uri selectUri = data.getData();

				String imagePath = null;

				// The MediaStore DATA column holds the file-system path of the picked image.
				String[] filePathColumns = { MediaStore.Images.Media.DATA };

				Cursor c = getContentResolver().query(selectUri,
						filePathColumns, null, null, null);
				if (c != null) {
					int index = c.getColumnIndex(filePathColumns[0]);
					// If there is no row or the column is absent, imagePath stays null and nothing
					// is attached.
					if (c.moveToFirst() && index >= 0)
						imagePath = c.getString(index);
					c.close();
				} else {
					imagePath = selectUri.getEncodedPath();
					if (imagePath.startsWith("file://")) {
						int index = imagePath.indexOf("file://");
						if (index == 0) {
							imagePath = imagePath.substring("file://".length()
									+ index);
						}
					}
				}

				if (imagePath != null && imagePath.length() > 0) {
					File file = FileUtils.getFile(imagePath);

					// Only an existing file replaces the attachment. The preview shows the full
					// decoded image, not the compressed upload.
					if (file.exists()) {
						attachImage.setImageBitmap(BitmapFactory
								.decodeFile(imagePath));
						attachmentFile = file;
					}
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Clearing FLAG_FULLSCREEN keeps the status bar visible on this screen.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.ab);

		// The same shake animation is reused by showErrorHint for every invalid field.
		shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.z);

		emailField = (EditText) findViewById(R.id.ct);
		messageField = (EditText) findViewById(R.id.cx);
		nameField = (TextView) findViewById(R.id.cw);

		backButton = (ImageView) findViewById(R.id.bn);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		submitButton = (ImageView) findViewById(R.id.cq);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitFeedback();
			}
		});

		attachImage = (ImageView) findViewById(R.id.cy);

		// With no attachment, a tap goes straight to the gallery. Once an image is attached, a tap
		// offers the replace/remove dialog.
		attachImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (attachmentFile == null) {
					Intent intent = new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(intent, pickImageRequest);
				} else {
					showImagePickerDialog(v.getId());
				}
			}
		});

		setupValidation();
	}

	/**
	 * Each field is checked when it loses focus, and a failure shakes the field and shows a toast.
	 * The text watchers clear any error set on a field once it holds text. The NoSuchMethodError
	 * catches swallow a missing setError instead of crashing.
	 */
	public void setupValidation() {
		emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					if (emailField.getText().length() > 0) {
						// Local part: letters and digits, optionally split by single '-', '.' or
						// '|' characters, ending in a letter or digit. Then '@', one or more
						// dot-terminated labels (each may have one hyphenated part), and a final
						// label of at least two letters.
						String patternEmail = "^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
						if (!emailField.getText().toString()
								.matches(patternEmail)) {
							showErrorHint(emailField, R.string.by);
						}
					} else {
						// An empty email on blur gets the "required" hint rather than the format
						// hint.
						showErrorHint(emailField, R.string.bz);
					}
				}
			}
		});
		emailField.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				try {
					if (emailField.getText().length() > 0)
						emailField.setError(null);
				} catch (NoSuchMethodError e) {
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		messageField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					if (messageField.getText().length() <= 0) {
						// Checks length without trimming, so a message of only spaces passes here
						// but is rejected by submitFeedback.
						showErrorHint(messageField, R.string.bw);
					}
				}
			}
		});
		messageField.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				if (messageField.getText().length() > 0)
					try {
						messageField.setError(null);
					} catch (NoSuchMethodError e) {
					}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		nameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					if (nameField.getText().length() <= 0) {
						showErrorHint(nameField, R.string.c0);
					}
				}
			}
		});
		nameField.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				if (nameField.getText().length() > 0)
					try {
						nameField.setError(null);
					} catch (NoSuchMethodError e) {
					}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
	}

	/**
	 * Shakes the view and shows a short toast. It does not move focus; callers that need focus
	 * request it themselves.
	 */
	public void showErrorHint(View errorView, int errorMessage) {
		errorView.startAnimation(shakeAnimation);
		Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Checks run in the order name, message, email present, email format. The first failure
	 * focuses that field and returns, so only one hint shows per tap.
	 */
	public void submitFeedback() {
		String feedbackContent = messageField.getText().toString().trim();
		String email = emailField.getText().toString().trim();
		String username = nameField.getText().toString().trim();

		if (username == null || username.length() == 0) {
			nameField.requestFocus();
			nameField.setCursorVisible(true);
			showErrorHint(nameField, R.string.c0);
			return;
		}

		if (feedbackContent == null || feedbackContent.length() == 0) {
			messageField.requestFocus();
			messageField.setCursorVisible(true);
			showErrorHint(messageField, R.string.bw);
			return;
		}

		if (email == null || email.length() == 0) {
			emailField.requestFocus();
			emailField.setCursorVisible(true);
			showErrorHint(emailField, R.string.bz);
			return;
		}

		String patternEmail = "^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
		if (!email.matches(patternEmail)) {
			emailField.requestFocus();
			emailField.setCursorVisible(true);
			showErrorHint(emailField, R.string.by);
			return;
		}

		// Values are cut after validation. For example, a 2500-character message keeps its first
		// 2000, the email is cut to 100 characters and the name to 50.
		if (feedbackContent.length() > 2000) {
			feedbackContent = feedbackContent.substring(0, 2000);
		}

		if (email.length() > 100) {
			email = email.substring(0, 100);
		}

		if (username.length() > 50) {
			username = username.substring(0, 50);
		}

		// Without a network connection, a long toast is shown and nothing is sent; the form keeps
		// its contents.
		if (!CommonUtils.isNetworkConnected(this)) {
			Toast.makeText(this, R.string.d9, Toast.LENGTH_LONG).show();
		} else {
			// The email is passed twice, so it also fills the payload's Subject field.
			sendFeedback(this, feedbackContent, email, username, email);
		}
	}

	/**
	 * Returns an empty array, or one object that maps the attachment's file name to a data URI,
	 * e.g. {"a.jpg": "data:image/jpeg;base64,..."}. A JSONException is printed and the array built
	 * so far is returned.
	 */
	public JSONArray buildAttachments() {
		JSONArray array = new JSONArray();
		try {
			if (attachmentFile != null) {
				JSONObject file = new JSONObject();

				String encode = encodeImageBase64(attachmentFile.getPath());

				if (encode != null) {
					encode = "data:image/jpeg;base64," + encode;
				}

				file.put(attachmentFile.getName(), encode);

				array.put(file);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return array;
	}
}
