// Stands in for ShareSDK's ShareSDK entry class (not on Maven Central): gives the platform of a
// name; no outside service is set up.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	public static void initSDK(Context context) {
	}

	public static Platform getPlatform(Context context, String name) {
		return new Platform(context, name);
	}
}
