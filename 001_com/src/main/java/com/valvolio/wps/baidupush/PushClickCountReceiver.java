/*
 * Handles the push_click_count_receiver broadcast by opening either a web intent for the web_path
 * extra or RealMainActivity, then posting the click for message_Id to the click-count endpoint.
 * The activity starts before the report is sent, so a failed report still leaves the user on the
 * opened screen.
 */
package com.valvolio.wps.baidupush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valvolio.AppLog;
import com.valvolio.common.AppUtil;
import com.valvolio.common.IntentFactory;
import com.valvolio.wps.AppConfig;
import com.valvolio.wps.activity.RealMainActivity;
import com.valvolio.wps.service.ApiUrls;
import com.valvolio.wps.service.HttpPoster;

import org.json.JSONObject;

public class PushClickCountReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	
		// Broadcasts with any other action do nothing.
		if (intent.getAction().equals("push_click_count_receiver")) {
			
			// webLink defaults to false, so a broadcast without it opens the main activity.
			boolean isWebLink = intent.getBooleanExtra("webLink", false);
			String messageId = intent.getStringExtra("message_Id");
			Intent launchIntent = null;
			if (isWebLink) {
				launchIntent = IntentFactory.createWebIntent(intent.getStringExtra("web_path"), "", true, "", context);
			} else {
				launchIntent = new Intent();
				launchIntent.setClass(context, RealMainActivity.class);
			}
			
			// A receiver's context has no activity task, so Android requires
			// FLAG_ACTIVITY_NEW_TASK to start an activity from it.
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(launchIntent);
			reportClickCount(context, messageId);
			
		}
		
	}
	
	/**
	 * Sends the device identity, message id, channel and app version to the click-count URLs; any
	 * exception is printed and swallowed.
	 */
	private void reportClickCount(Context context, String messageId){
		
		try {
			String mchCode = AppUtil.getMachineCode(context);
			String code = AppUtil.buildCode(mchCode, "YOUR_APP_KEY");
			
			JSONObject postData = new JSONObject();
			postData.put("Mcode", mchCode);
			postData.put("Code", code);
			postData.put("Pid", "wps");
			postData.put("Id", messageId);
			postData.put("Channel", AppConfig.channel);
			postData.put("Ver", AppUtil.getVersionName(context));
			
			
			ClickCountCallback responseHandler = new ClickCountCallback(this);
			
			
			String baseUrl1 = ApiUrls.clickCountUrl(true);
			String baseUrl2 = ApiUrls.clickCountUrl(false);
			
			AppLog.info("push befor " + postData);
			
            HttpPoster.post(context, postData, baseUrl1, baseUrl2, responseHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
}
