/*
 * Reacts to instance ID token refresh by clearing the stored subscribed tag and starting
 * RegistrationIntentService, which subscribes again because the tag is now null. Any exception is
 * caught and logged.
 */
package com.valvolio.wps.push.gcm;

import android.content.Intent;

import com.valvolio.Logger;
import com.valvolio.wps.MydroidApp;
import com.google.android.gms.iid.InstanceIDListenerService;

public class GcmInstanceIDListenerService extends InstanceIDListenerService {
    @Override
    public void onTokenRefresh() {
        try {
            Logger.log("GCM onTokenRefresh+++++++++++++++++");
            // Clearing the tag is what makes RegistrationIntentService take its subscribe path
            // instead of skipping.
            MydroidApp.getInstance().setSubscribedTag(null);
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("Instance gcm id exception ");
        }
    }
}
