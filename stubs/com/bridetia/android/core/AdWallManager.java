// Stands in for the ad-wall SDK's AdWallManager (not on Maven Central): keeps the publisher and
// app ids and makes the helper the recommended-apps screen lists ads through.
package com.bridetia.android.core;

import android.content.Context;

import com.bridetia.android.adwall.AdWallHelper;

public class AdWallManager {

	public static String publisherId;
	public static String appId;

	public static void setupAdWall(String publisherId, String appId) {
		AdWallManager.publisherId = publisherId;
		AdWallManager.appId = appId;
	}

	public static AdWallHelper createAdWallHelper(Context context, AdWallHelper.Listener listener) {
		AdWallHelper helper = new AdWallHelper(context, listener);
		helper.loadAds();
		return helper;
	}
}
