/*
 * Wraps the JPush SDK and the app's push server calls. initPush starts the SDK, handlePushMessage
 * turns incoming JSON payloads into notifications or splash content, registerPush sends the
 * device's push id and tag to the server, and showNotification hands off to a NotificationHelper.
 * The push token held by MydroidApp is the shared state: registerPush sets it to the sent id on
 * success and to null on failure, and JpushReceive reads it to decide whether to register again.
 */
package com.valvolio.wps.push;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.VolleyError;
import com.valvolio.Logger;
import com.valvolio.util.CommonUtils;
import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.UpdateCheckThread;
import com.valvolio.wps.stats.splash.SplashLoader;
import com.valvolio.wps.util.NotificationHelper;
import com.valvolio.wps.util.RequestHelper;
import com.valvolio.wps.util.RequestHelper.ResponseCallback;
import com.valvolio.wps.util.UrlBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushHelper {
  public static void initPush(Context context) {
    JPushInterface.setDebugMode(Logger.isDebug);
    JPushInterface.init(context);
  }
  
  public static void handlePushMessage(String msg, Context context) throws JSONException{
      // Amazon builds and null or empty payloads are ignored before any parsing.
      if (UpdateCheckThread.isAmazon() || TextUtils.isEmpty(msg)) {
        return;
    }
      
   Log.d("nizi", " Receive push data  "); 
   JSONObject message = new JSONObject(msg);
   String type = message.getString("Type");
   // Message payloads need Title, Content, Link, Id and Open, and getString or getInt throws
   // JSONException when one is missing. Icon uses optString, so a missing icon becomes an empty
   // string instead. Types other than Message and StartPage are ignored.
   if (type.equals("Message")) {
    String title = message.getString("Title");
    String text = message.getString("Content");
    String url = message.getString("Link");
    String pushId = message.getString("Id");
    int open = message.getInt("Open");
    String icon = message.optString("Icon");
    showNotification(url, title, icon,  context, text, open, pushId);
   } else if (type.equals("StartPage")) {
    Logger.debug("push  accept startpage" + message);
    JSONArray data = message.getJSONArray("Data");
    SplashLoader loader = new SplashLoader(data, context);
    loader.start();
   }
  }
  
  public static void registerPush(String tag, final String type, final String data, final Context context) throws JSONException {
    
    String mcode = CommonUtils.getDeviceId(context);
    String code = CommonUtils.md5(mcode, "YOUR_API_SECRET");
    
    JSONObject request = new JSONObject();
    request.put("Mcode", mcode);
    request.put("Code", code);
    request.put("Pid", "wps");
    request.put("Data", data);
    request.put("Tag", tag);
    request.put("Type", type);

    ResponseCallback cb = new ResponseCallback() {
        
        @Override
        public void onSuccess(JSONObject response) {
            
            // The id sent as Data becomes the stored token only once the server accepts it.
            MydroidApp.getInstance().setPushToken(data);
            Log.d("nizi", "gcm register ok ");
        }
        
        @Override
        public void onError(VolleyError error) {
            Log.d("nizi", type + "register fail  ");
            MydroidApp.getInstance().setPushToken(null);
        }
    };
    
 
    RequestHelper.postJson(context, request, UrlBuilder.getPushRegUrl(true), UrlBuilder.getPushRegUrl(false), cb);
  }
  
  public static void showNotification(String url, String title, String imgUrl, Context context, String text, int open, String id) {

      try {
          // Uses the application's shared helper when there is one, else a new one built on the
          // given context. Any exception while showing is printed and swallowed.
          NotificationHelper helper = MydroidApp.getNotifier();
          if (helper == null) {
              helper = new NotificationHelper(context);
              helper.showPushNotification(context, url, title, imgUrl, text, open, id);
          } else {
              helper.showPushNotification(context, url, title, imgUrl, text, open, id);
          }
      } catch (Exception e) {
          e.printStackTrace();
      }
  }
  
}
