/*
 * Opens the app or a web link when a push notification click is broadcast, then reports that click
 * to the push server. onReceive picks the target intent from the extras, starts it, and calls
 * reportClick with the message id. reportClick signs the device id, posts a JSON record and only
 * logs the reply or the error.
 */
package com.valvolio.wps.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.volley.VolleyError;
import com.valvolio.Logger;
import com.valvolio.util.CommonUtils;
import com.valvolio.util.NetworkUtil;
import com.valvolio.wps.UpdateCheckThread;
import com.valvolio.wps.activity.RealMainActivity;
import com.valvolio.wps.util.RequestHelper;
import com.valvolio.wps.util.RequestHelper.ResponseCallback;
import com.valvolio.wps.util.UrlBuilder;

import org.json.JSONObject;

public class PushClickCountReceiver extends BroadcastReceiver {

    /**
     * Builds the click record from the device id, its md5 with a fixed key, product "wps", the
     * message id, the channel and the version code, and posts it to the two push URLs from
     * UrlBuilder. Any exception, including one from building the JSON, is printed and dropped.
     */
    private void reportClick(Context context, String id) {
        try {
            String mcode = CommonUtils.getDeviceId(context);
            String code = CommonUtils.md5(mcode, "YOUR_API_SECRET");
            JSONObject request = new JSONObject();
            request.put("Mcode", mcode);
            request.put("Code", code);
            request.put("Pid", "wps");
            request.put("Id", id);
            request.put("Channel", UpdateCheckThread.channel);
            request.put("Ver", CommonUtils.getVersionCode(context));
            ResponseCallback cb = new ResponseCallback() {

                @Override
                public void onSuccess(JSONObject response) {
                    Logger.debug("push after " + response);
                }

                @Override
                public void onError(VolleyError error) {
                    Logger.debug("push after " + error);
                }
            };

            Logger.debug("push befor " + request);
            RequestHelper.postJson(context, request, UrlBuilder.getPushUrl(true), UrlBuilder.getPushUrl(false), cb);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
       if (intent.getAction().equals("push_click_count_receiver")) {
         boolean isWebLink = intent.getBooleanExtra("webLink", false);
         String id = intent.getStringExtra("message_Id");
         Intent launchIntent = null;
            if (isWebLink) {
             launchIntent = NetworkUtil.resolveIntent(intent.getStringExtra("web_path"), "", true, "", context);
            } else {
             launchIntent = new Intent();
             launchIntent.setClass(context, RealMainActivity.class);
            }

            // A receiver context is not an activity, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);         
            context.startActivity(launchIntent);
            reportClick(context, id);
       }
    }
}
