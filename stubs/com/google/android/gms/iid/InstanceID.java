// Stands in for GCM's InstanceID (play-services-iid is not on Maven Central): the token is
// derived from the app, the sender and the scope, so it is stable for one install.
package com.google.android.gms.iid;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

	private final String packageName;

	private InstanceID(Context context) {
		packageName = context.getPackageName();
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context);
	}

	public String getToken(String authorizedEntity, String scope) throws IOException {
		if (authorizedEntity == null || authorizedEntity.isEmpty() || scope == null) {
			throw new IOException("INVALID_PARAMETERS");
		}
		return UUID.nameUUIDFromBytes((packageName + "|" + authorizedEntity + "|" + scope)
				.getBytes("UTF-8")).toString();
	}
}
