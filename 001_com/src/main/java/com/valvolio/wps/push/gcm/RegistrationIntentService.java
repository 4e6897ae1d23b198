/*
 * Subscribes the device to one GCM topic and registers it with PushHelper, running on the
 * IntentService worker thread. onHandleIntent skips the work while a subscribed tag is stored;
 * otherwise it uses the app's channel name as the tag, or "TEST" when UpdateCheckThread.channel is
 * "test". subscribeToTopic fetches an instance ID token for the configured sender, subscribes it
 * to "/topics/" plus the tag, then passes the tag, "gcmv2" and the token to
 * PushHelper.registerPush. Any failure resets the stored tag to null.
 */
package com.valvolio.wps.push.gcm;

import android.app.IntentService;
import android.content.Intent;

import com.valvolio.Logger;
import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.R;
import com.valvolio.wps.UpdateCheckThread;
import com.valvolio.wps.push.PushHelper;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import org.json.JSONException;

public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    // [START subscribe_topics]
    public void subscribeToTopic(String tag) throws IOException, JSONException {
        InstanceID instanceID = InstanceID.getInstance(this);
        // getToken performs blocking network work, which is why it runs on the IntentService
        // worker thread rather than the main thread.
        String token = instanceID.getToken(
                getResources().getString(R.string.gcm_defaultSenderId),
                GoogleCloudMessaging.INSTANCE_ID_SCOPE);

        // Subscribe to topic channels
        GcmPubSub pubSub = GcmPubSub.getInstance(this);

        pubSub.subscribe(token, "/topics/" + tag, null);

        Logger.log("gcm tag ok " + tag);
        // Runs only if the subscribe call above did not throw, so a failed subscription never
        // reaches registerPush.
        PushHelper.registerPush(tag, "gcmv2", token, this);
    }
    // [END subscribe_topics]

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String storedTag = MydroidApp.getInstance().getSubscribedTag();

            // A non-null stored tag means a subscription is already recorded, so the intent is a
            // no-op; token refresh clears it to force this path.
            if (storedTag == null) {

                String tag = MydroidApp.getInstance().getChannelName();

                // Test builds all use the single "TEST" topic instead of the channel name.
                if (UpdateCheckThread.channel.equals("test")) {
                    tag = "TEST";
                }

                subscribeToTopic(tag);

            }

        } catch (Exception e) {
            Logger.log("gcm settag fail " + e);
            // Resetting to null on any failure means the next intent retries the subscription.
            MydroidApp.getInstance().setSubscribedTag(null);
        }
    }
}
