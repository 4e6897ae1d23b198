/*
 * Handles Baidu push callbacks for the app. After a successful bind it subscribes the device to
 * the app's push tag and posts the device's machine code, a derived code and a user/channel alias
 * to the bind endpoint through HttpPoster. Incoming messages are dropped while push is disabled;
 * otherwise they are decrypted, decoded and parsed as JSON, then dispatched on their Type field to
 * a notification or a start-page task. The tag, unbind, bind-state and notification-click
 * callbacks only log or build a status string.
 */
package com.valvolio.wps.baidupush;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.android.pushservice.PushManager;
import com.baidu.frontia.api.FrontiaPushMessageReceiver;
import com.valvolio.AppLog;
import com.valvolio.common.AppUtil;
import com.valvolio.common.MessageDecryptor;
import com.valvolio.text.TextCodec;
import com.valvolio.wps.AppConfig;
import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.promo.startpage.StartPageTask;
import com.valvolio.wps.service.ApiUrls;
import com.valvolio.wps.service.HttpPoster;
import com.valvolio.wps.service.NotificationHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BaiduPushReceive extends FrontiaPushMessageReceiver {
	@Override
	public void onBind(Context context, int errorCode, String appid,
			String userId, String channelId, String requestId) {

		// Only a zero error code counts as a successful bind; on any other code no tag is set and
		// nothing is posted.
		if (errorCode == 0) {
			List<String> tag = new ArrayList<String>();
			tag.add(MydroidApp.getInstance().getPushTag());
			PushManager.setTags(context.getApplicationContext(), tag);

			// The alias joins the two push identifiers with an underscore, e.g. userId "u1" and
			// channelId "c9" give "u1_c9", which is sent as Data.
			String alias = userId + "_" + channelId;
			try {
				String mchCode = AppUtil.getMachineCode(context);
				// Both URLs come from pushBindUrl, with true and false choosing between them, and
				// HttpPoster receives both.
				String baseUrl1 = ApiUrls.pushBindUrl(true);
				String baseUrl2 = ApiUrls.pushBindUrl(false);
				String code = AppUtil.buildCode(mchCode, "YOUR_APP_KEY");

				JSONObject postData = new JSONObject();
				postData.put("Mcode", mchCode);
				postData.put("Code", code);
				postData.put("Pid", "wps");
				postData.put("Data", alias);
				postData.put("Tag", MydroidApp.getInstance().getPushTag());
				// The handler is given this receiver so it can work with the bind response.
				BindResponseHandler handler = new BindResponseHandler(this);
				HttpPoster.post(context, postData, baseUrl1, baseUrl2, handler);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onCheckBindState(Context arg0, int arg1, String arg2, boolean arg3) {
		super.onCheckBindState(arg0, arg1, arg2, arg3);

		AppLog.debug("BaiduPushReceive baidupush onCheckBindState code " + arg1
				+ " S " + arg2 + " boolean " + arg3);
	}

	@Override
	public void onDelTags(Context context, int errorCode, List<String> successTags,
			List<String> failTags, String requestId) {

		AppLog.debug("BaiduPushReceive onDelTags " + "errorCode=" + errorCode
				+ " sucessTags=" + successTags + " failTags=" + failTags + " requestId="
				+ requestId);
	}

	@Override
	public void onListTags(Context context, int errorCode, List<String> tags,
			String requestId) {

		AppLog.debug("BaiduPushReceive onListTags " + "errorCode=" + errorCode
				+ " tags=" + tags);
	}

	@Override
	public void onMessage(Context context, String message,
			String customContentString) {

		// While push is disabled, every payload is ignored before any decryption.
		if (!AppConfig.isPushDisabled()) {
			try {
				if (!TextUtils.isEmpty(message)) {
					// The pushed payload is decrypted and decoded before being parsed as JSON
					String jsonStr = TextCodec.decode(new String(MessageDecryptor
							.decrypt(message)));
					AppLog.debug(jsonStr);
					JSONObject msgObj = null;
					try {
						msgObj = new JSONObject(jsonStr);

						// A payload without a Type field throws here and is swallowed by the inner
						// catch, so nothing is shown.
						String type = msgObj.getString("Type");

						if (type.equals("Message")) {

							// Title, Content, Link, Id and Open are required, and a missing one
							// throws before any notification appears.
							String title = msgObj.getString("Title");
							String content = msgObj.getString("Content");
							String remote_url = msgObj.getString("Link");
							String messageId = msgObj.getString("Id");
							int openInApp = msgObj.getInt("Open");

							// Icon is optional, and optString gives an empty string when it is
							// absent.
							String icon = msgObj.optString("Icon");

							NotificationHelper.showNotification(remote_url, title, icon, context, content,
									openInApp, messageId);

						} else if (type.equals("StartPage")) {
							AppLog.info("baidupush reacive startpage" + msgObj);
							// A StartPage payload must carry a Data array, or getJSONArray throws
							// and the task never starts.
							new StartPageTask(msgObj.getJSONArray("Data"),
									context).start();
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public void onNotificationClicked(Context context, String title,
			String description, String customContentString) {

		AppLog.debug("BaiduPushReceive onNotificationClicked " + title
				+ " description " + description + " customContentString "
				+ customContentString);
	}

	@Override
	public void onSetTags(Context context, int errorCode, List<String> successTags,
			List<String> failTags, String requestId) {

		String responseString = "BaiduPushReceive onSetTags " + "errorCode=" + errorCode
				+ " sucessTags=" + successTags + " failTags=" + failTags + " requestId="
				+ requestId;
	}

	@Override
	public void onUnbind(Context context, final int errorCode, String requestId) {

		String responseString = "BaiduPushReceive onUnbind " + "errorCode="
				+ errorCode + " requestId = " + requestId;
		AppLog.debug("baidupush onUnbind " + responseString);
		// Success is logged only for error code zero; other codes are visible only in the line
		// above.
		if (errorCode == 0) {
			AppLog.debug("baidupush onUnbind ok");
		}
	}
}
