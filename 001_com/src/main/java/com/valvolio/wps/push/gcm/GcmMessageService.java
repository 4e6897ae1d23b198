/*
 * Receives GCM messages and passes the "MessageData" string from the bundle to
 * PushHelper.handlePushMessage. Failures are caught and logged, so a bad payload does not escape
 * the callback.
 */
package com.valvolio.wps.push.gcm;

import android.os.Bundle;

import com.valvolio.Logger;
import com.valvolio.wps.push.PushHelper;
import com.google.android.gms.gcm.GcmListenerService;

public class GcmMessageService extends GcmListenerService {

    @Override
    public void onMessageReceived(String pushMsg, Bundle bundle) {
        try {
            // A null bundle makes this line throw, and that case is caught below as well.
            PushHelper.handlePushMessage(bundle.getString("MessageData"), this);
        } catch (Exception e) {
            Logger.log("GCM push Receive exception ");
        }
    }
}
