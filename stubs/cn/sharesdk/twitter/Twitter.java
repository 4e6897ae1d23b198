// Stands in for ShareSDK's Twitter platform (not on Maven Central).
package cn.sharesdk.twitter;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class Twitter extends Platform {

	public static final String NAME = "Twitter";

	public Twitter(Context context) {
		super(context, NAME);
	}
}
