/*
 * Handles JPush broadcasts: a new registration id triggers tag setup and server registration, and
 * a custom message is passed to PushHelper.handlePushMessage. Registration runs only when the id
 * differs from the token stored in MydroidApp. The token is cleared first, and
 * PushHelper.registerPush stores it again only after the server accepts it.
 */
package com.valvolio.wps.push.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.valvolio.Logger;
import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.UpdateCheckThread;
import com.valvolio.wps.push.PushHelper;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONException;

public class JpushReceive extends BroadcastReceiver {
  
  /**
   * Tags the device with its phone country, or TEST on the test channel. Then, in the JPush
   * callback, it registers with the server using that country as the tag when the result code is
   * 0, and with an empty tag otherwise, so the id is sent either way.
   */
  private void registerAlias(final Context context, final String regId) {
    String country;
    if (UpdateCheckThread.channel.equals("test")) {
     country = "TEST";
    } else {
     country = MydroidApp.getInstance().getPhoneCountry();
    }
    Set<String> aliasSet = new LinkedHashSet<String>();
    aliasSet.add(country);

    JPushInterface.setAliasAndTags(context.getApplicationContext(), null, aliasSet,new TagAliasCallback() {
    
        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
          try {
            switch (code) {
              case 0://成功
                Logger.info(country + " Set tag and alias success ");
                PushHelper.registerPush(country, "jpush", regId, context);
                break;
              default:
                  Logger.debug("faild 60s after try");  
                  PushHelper.registerPush("", "jpush", regId, context);
                break;
            }
            
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      });
  }
  @Override
  public void onReceive(Context context, Intent intent) {
    try {
      Bundle bundle = intent.getExtras();
      String action = intent.getAction();
      if (JPushInterface.ACTION_REGISTRATION_ID.equals(action)) {
        String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
        Logger.info("Jpush  regId " + regId);
        String oldId = MydroidApp.getInstance().getPushToken();
        if (oldId == null || !oldId.equals(regId)) {
          // Clearing the token means a failed or unfinished registration leaves no match, so the
          // next registration broadcast tries again.
          MydroidApp.getInstance().setPushToken(null);
          registerAlias(context, regId);
        }
      } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(action)) {
        String msg = bundle.getString(JPushInterface.EXTRA_MESSAGE);
        if (msg != null) {
         PushHelper.handlePushMessage(msg, context);
        }
      } else {
        Logger.info("[MyReceiver] Unhandled intent - " + action);
      }
    } catch (Exception e) {
      e.printStackTrace();
      Logger.info("JpushReceive Exception ");
    }
  }
}
