// Stands in for GCM's GoogleCloudMessaging (play-services-gcm is not on Maven Central): the
// token scope constant.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
	public static final String INSTANCE_ID_SCOPE = "GCM";
}
