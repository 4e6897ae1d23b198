// Stands in for GCM's GcmPubSub (play-services-gcm is not on Maven Central): checks the token and
// the topic name as the service does; no server keeps the subscription.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public class GcmPubSub {

	private static GcmPubSub instance;

	public static synchronized GcmPubSub getInstance(Context context) {
		if (instance == null) {
			instance = new GcmPubSub();
		}
		return instance;
	}

	public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
		if (registrationToken == null || registrationToken.isEmpty()) {
			throw new IOException("INVALID_PARAMETERS");
		}
		if (topic == null || !topic.matches("/topics/[a-zA-Z0-9-_.~%]+")) {
			throw new IllegalArgumentException("Invalid topic name: " + topic);
		}
	}
}
