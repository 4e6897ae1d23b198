// Stands in for the analytics SDK's StatsAgent (not on Maven Central): page visits are not sent
// anywhere.
package com.analytics.agent;

import android.content.Context;

public class StatsAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
